/*
 * Gives list screens one life cycle. The constructor fixes the layout and a QueryHelper, onCreate
 * opens the database, asks the subclass for a cursor and wraps it in the subclass's adapter, and
 * onDestroy closes the database again. createCursor can therefore only run between those two
 * calls.
 */
package org.elvovex.activity;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import java.util.List;

import org.elvovex.db.DBAgenta;
import org.elvovex.db.QueryHelper;
import org.elvovex.utils.MenuItemInfo;

/**
 * A list screen over one table: it opens the database, builds the adapter from createCursor,
 * turns typing into the adapter's filter and long presses into the context menu that
 * createContextMenus describes. Before a click or a context menu reaches a subclass, the cursor
 * stands on the touched row.
 */
public abstract class AbsListActivity extends ListActivity {

	/**
	 * Layout resource id; it is set in the constructor and read only once, by onCreate.
	 */
	private int layout;
	protected SQLiteDatabase db;
	/**
	 * Subclasses add or remove named filters here and then build their cursor from it.
	 */
	protected QueryHelper mQueryHelper;
	protected CursorAdapter adapterBase;

	/**
	 * Runs before onCreate, while db is still null, so it only stores settings and never queries.
	 */
	public AbsListActivity(int layout, String table, String[] columns, String orderBy) {
		this.layout = layout;
		mQueryHelper = new QueryHelper(table, columns, orderBy);
	}

	protected abstract CursorAdapter createAdapter(Cursor cursor);

	protected abstract Cursor createCursor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		// Must come before createCursor, because a subclass's query reads db; in the other order
		// it would query through null.
		db = new DBAgenta(this).open();
		adapterBase = createAdapter(createCursor());
		setListAdapter(adapterBase);
		// Routes typing in the list to the adapter's filter, which is how the tests' setFilterText
		// narrows rows.
		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	public Cursor getCursor() {
		return adapterBase.getCursor();
	}

	public SQLiteDatabase getDatabase() {
		return db;
	}

	/**
	 * The default null makes onCreateContextMenu skip the item loop, so no items are added.
	 */
	protected List<MenuItemInfo> createContextMenus(int position, long id) {
		return null;
	}

	protected String getContextMenuTitle(int position, long id) {
		return null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Moving first lets getContextMenuTitle and createContextMenus read the pressed row
		// through getCursor.
		getCursor().moveToPosition(info.position);
		String title = getContextMenuTitle(info.position, info.id);
		if (title != null)
			menu.setHeaderTitle(title);
		List<MenuItemInfo> menus = createContextMenus(info.position, info.id);
		if (menus != null)
			for (MenuItemInfo mi : menus) {
				// A text title wins; an item built from a resource id has a null title and takes
				// the resource branch.
				if (mi.getTitle() != null)
					menu.add(0, mi.getId(), 0, mi.getTitle());
				else
					menu.add(0, mi.getId(), 0, mi.getTitleResource());
			}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Moves again before dispatch, since the cursor may have been moved between building the
		// menu and picking an item.
		getCursor().moveToPosition(info.position);
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The move comes after super, so a subclass override that calls super first then finds the
		// cursor on the clicked row.
		getCursor().moveToPosition(position);
	}
}
