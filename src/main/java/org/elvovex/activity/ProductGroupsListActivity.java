/*
 * Lets the user walk down a tree of product groups held in the productgroups table and pick a leaf
 * group, which is returned to the caller as the activity result. The list shows the children of
 * currentGroup. The header shows that group's full path. setCurrentGroup keeps the list filter and
 * the header in step. Clicking a group with children descends into it. Home jumps to the root and
 * Up goes to the parent. Clicking a leaf, or the no-groups button, puts a code and a display path
 * into the incoming extras and finishes.
 */
package org.elvovex.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import org.elvovex.R;
import org.elvovex.adapter.ProductGroupsListAdapter;
import org.elvovex.db.QueryHelper;

public class ProductGroupsListActivity extends AbsListActivity implements FilterQueryProvider, View.OnClickListener {

	private String currentGroup = "";
	private TextView currentGroupTextView;
	private Bundle mActivityExtras;
	
	public ProductGroupsListActivity() {
		// The expression "0 _id" gives every row the _id column that CursorAdapter needs, but each
		// id is 0, so clicks read the code from the cursor instead.
		super(R.layout.product_groups_list, "productgroups", new String[] { "0 _id", "code",
				"view", "parentgroup" }, "viewcase");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These extras are read first and later reused by close, so the caller's own extras come
		// back together with the chosen values.
		mActivityExtras = getIntent().getExtras();

		super.onCreate(savedInstanceState);

		currentGroupTextView = (TextView) findViewById(R.id.tvCurrentGroup);
		adapterBase.setFilterQueryProvider(this);

		findViewById(R.id.btHome).setOnClickListener(this);			
		findViewById(R.id.btUp).setOnClickListener(this);

		findViewById(R.id.btNoGroups).setOnClickListener(this);
		
		String group = mActivityExtras.getString("productgroupcode");
		// Opening at the parent of the passed code shows that group among its siblings. An empty
		// code yields an empty parent, which is the root.
		setCurrentGroup(getPreviousGroup(group));

	}

	private void setCurrentGroup(String group) {
		currentGroup = group;
		// The escaped literal means the root level matches parentgroup = ''.
		mQueryHelper.appendFilter("parentgroup", 0, "parentgroup = " + DatabaseUtils.sqlEscapeString(currentGroup));
		adapterBase.changeCursor(createCursor());		

		// собираем полный путь группы, поднимаясь по родительским группам до корня
		String fullview = "";
		// Climbs parent links and prepends each name. For C under B under A under the root, the
		// header reads "A \ B \ C". The loop stops on an empty parent or a missing row.
		boolean finish = group.length() == 0;
		while (!finish) {
			Cursor cursor = db.query("productgroups", new String[] { "parentgroup", "view" }, "code = ?",
					new String[] { group }, null, null, null);
			if (cursor.moveToFirst()) {
				group = QueryHelper.fieldByNameString(cursor, "parentgroup");
				String view = QueryHelper.fieldByNameString(cursor, "view");
				fullview = (fullview.length() == 0) ? String.valueOf(view) : view + " \\ " + fullview; 
			} else {
				group = "";
			}
			cursor.close();
			finish = group.length() == 0;
		}
		currentGroupTextView.setText(fullview);
	}

	private String getPreviousGroup(String group) {
		String parentGroup = "";
		if (group.length() != 0) {
			Cursor cursor = db.query("productgroups", new String[] { "parentgroup" }, "code = ?",
					new String[] { group }, null, null, null);
			if (cursor.moveToFirst()) {
				parentGroup = QueryHelper.fieldByNameString(cursor, "parentgroup");
			}
			cursor.close();
		}
		return parentGroup;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btHome :
				setCurrentGroup("");
				break;
			case R.id.btUp :
				// At the root there is no parent, so Up does nothing.
				if (currentGroup.length() != 0) {
					setCurrentGroup(getPreviousGroup(currentGroup));
				}
				break;
			case R.id.btNoGroups :
				// An empty code with a fixed label tells the caller that no group filter was
				// chosen.
				close("", "Вся продукция");
				break;
			default :
				break;
		}
	}
	
	private void close(String groupCode, String groupView) {
		mActivityExtras.putString("productcode", groupCode);
		mActivityExtras.putString("productview", groupView);		
		Intent data = new Intent();
		data.putExtras(mActivityExtras);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected CursorAdapter createAdapter(Cursor cursor) {
		return new ProductGroupsListAdapter(this, R.layout.product_groups_list_item, cursor, new String[] { "view" },
				new int[] { R.id.tvName });		
	}

	@Override
	protected Cursor createCursor() {
		return mQueryHelper.createCursor(db);		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);

		// Нужно узнать код группы и проверить, не является ли группа листьевой: если группа не указана
		// как родительская ни у одной записи productgroups, то она является листом.
		
		String groupCode = QueryHelper.fieldByNameString(getCursor(), "code");
		Cursor cursor = db.query("productgroups", new String[] { "code" }, "parentgroup = ?",
				new String[] { groupCode }, null, null, null);
		// A group is a leaf when no row names it as parentgroup.
		boolean groupIsLeaf = !cursor.moveToFirst();
		cursor.close();
		
		if (groupIsLeaf) {
			// группа листьевая (т.е. до нее дошли) - сформируем полное имя группы и закроем инициировавшее эту активность окно.
			String groupView = QueryHelper.fieldByNameString(getCursor(), "view");
			// The header holds the current group's path, so appending the leaf's name gives its
			// full path.
			String fullview = currentGroupTextView.getText().toString();
			fullview = (fullview.length() == 0) ? "" : fullview + " \\ ";
			fullview += groupView;
			close(groupCode, fullview);			
		} else {
			// группа не листьевая - перейдем глубже и не будем ничего закрывать
			setCurrentGroup(groupCode);
		}
		
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		// The constraint is ignored. Filtering just reruns the query with the current parentgroup
		// filter.
		return createCursor();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The orientation setting is applied again on every resume, so a changed setting takes
		// effect when the user returns.
		if (SetupActivity.getScreenPortrait(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

}
