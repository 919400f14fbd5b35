/*
 * Lists trade points from the "tradepoints" table and lets the user search them, filter them by
 * category and either pick one or start a new document for it. A search key, the search button or
 * the options menu sets which column the next text filter matches, then opens the soft keyboard.
 * The adapter calls runQuery with the typed text, which stores a named filter in mQueryHelper and
 * builds a fresh cursor. When the launching intent carries a "tradepointcode" extra, the activity
 * works as a picker: it preselects that code on start and returns the tapped row as its result
 * instead of opening a document.
 */
package org.elvovex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.elvovex.R;
import org.elvovex.adapter.ClientListAdapter;
import org.elvovex.data.DocumentKind;
import org.elvovex.data.DocumentKinds;
import org.elvovex.db.QueryHelper;
import org.elvovex.dialog.ClientInfoDialog;
import org.elvovex.utils.MenuItemInfo;

public class ClientListActivity extends AbsListActivity
		implements FilterQueryProvider, View.OnKeyListener, View.OnClickListener {
	
	/**
	 * Dialog id handled by onCreateDialog; the other three constants are menu item ids used by the
	 * option and context menus.
	 */
	private static final int DLG_CLIENT_GROUP = 1;
	private static final int MENU_SEARCH_COMMENT = 2;
	private static final int MENU_INFO = 5;
	private static final int MENU_HTTPREQUEST = 6;

	/**
	 * Chooses the column runQuery matches: true for the upper-cased "viewcase" column, false for
	 * "infoshort".
	 */
	private boolean searchInClient;
	/**
	 * Non-empty only when the caller passed "tradepointcode"; that switches onStart and
	 * onListItemClick into picker mode.
	 */
	private String tradepointID = "";
	
	/**
	 * Hands the layout, table name, column list and "viewcase" to the base class, which builds the
	 * list from them.
	 */
	public ClientListActivity() {
		super(R.layout.client_list,
				"tradepoints",
				new String[] { "0 _id", "code", "view", "infoshort", "0 doccount"},
				"viewcase");
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getListView().setOnKeyListener(this);
    	adapterBase.setFilterQueryProvider(this);
    	
    	findViewById(R.id.btSearch).setOnClickListener(this);
    	
    	View v = findViewById(R.id.btMenu);
    	// The on-screen menu button is shown and wired only when the setup option asks for it;
    	// otherwise it takes no space.
    	if(SetupActivity.getScreenMenu(this)) {
    		v.setVisibility(View.VISIBLE);
    	  	v.setOnClickListener(this);    		
    	} else
    		v.setVisibility(View.GONE);
    		
    	// The extra may be absent, so tradepointID keeps its empty default; a present but null
    	// value is also treated as "not a picker" later.
    	Bundle b = getIntent().getExtras();
    	if(b != null)
        	tradepointID = b.getString("tradepointcode");
    }

	@Override
	protected CursorAdapter createAdapter(Cursor cursor) {
		return new ClientListAdapter(
				this,
				R.layout.client_list_item, cursor,
				new String[] { "view", "infoshort", "doccount"},
				new int[] { R.id.tvClient, R.id.tvInfo, R.id.imgClientDoc }
		);		
	}
	
	@Override
	protected Cursor createCursor() {
		return mQueryHelper.createCursor(db);
	}

	/**
	 * Toggling the soft keyboard lets the user type straight into the list, whose text becomes the
	 * filter passed to runQuery.
	 */
	private void startSearchManager() {
	    InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputMgr.toggleSoftInput(0,0);		
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        
        // Preselection applies only in picker mode.
        if(tradepointID == null || tradepointID.length() == 0)
        	return;
        
		SimpleCursorAdapter adapter =(SimpleCursorAdapter)getListView().getAdapter();
        // Linear scan over the adapter's rows; the first row whose "code" equals tradepointID is
        // selected and the search stops.
        for(int i = 0; i < adapter.getCount(); i++)
        	if(tradepointID.equals(QueryHelper.fieldByNameString((Cursor)adapter.getItem(i), "code"))){
        		getListView().setSelection(i);
        		break;
           	}
    }
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-down event is acted on and consumed, so the key-up does not toggle the
		// keyboard a second time.
		if((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			searchInClient = true;
			startSearchManager();
			return true;
		}
		return false;
	}

	public Cursor runQuery(CharSequence constraint) {
		// An empty or blank constraint removes the name filter, so the full list returns.
		String selection = constraint.toString().trim();
		if(selection.length()>0) {
			// quotes are doubled so the text stays inside the SQL literal
			selection = selection.replace("'", "''");
			// The typed text is upper-cased only for "viewcase". For example, "o'hara" becomes
			// "O''HARA" and the filter reads viewcase like ('%O''HARA%').
			if(searchInClient) {
				selection = selection.toUpperCase(Locale.getDefault());
				selection = "viewcase like ('%" + selection + "%')";
			} else 
				selection = "infoshort like ('%" + selection + "%')";
		
			// Storing the filter under the fixed key "LIKE_NAME" means each new search replaces
			// the previous text filter. A category filter stored under "GR" stays in place.
			mQueryHelper.appendFilter("LIKE_NAME", 0, selection); 
		} else
		{
			mQueryHelper.removeFilter("LIKE_NAME");
		}
		return createCursor();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// The menu is cleared and rebuilt on every showing, so the item is never added twice.
		menu.clear();
		
		menu.add(0, MENU_SEARCH_COMMENT, 0, R.string.lb_search_comment);
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		boolean result = false; 
		switch (item.getItemId()) {
		case MENU_SEARCH_COMMENT:
			// This entry searches the "infoshort" column instead of the client name.
			searchInClient = false;
			startSearchManager();
			
			result = true;
			break;
		}
		
		return result;
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btMenu:
			openOptionsMenu();
			break;
			
		case R.id.btSearch:
			searchInClient = true;
			startSearchManager();
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		
		boolean result = false;
		
		switch(item.getItemId()) {
		case MENU_INFO:
			ClientInfoDialog dlg = new ClientInfoDialog(this);
			String tradepoint = QueryHelper.fieldByNameString(getCursor(), "code");
			dlg.show(tradepoint);
			
			result = true;
			break;
			
		// Any other id is taken as an HTTP-request item: createContextMenus added MENU_HTTPREQUEST
		// to each row's _id, so subtracting it recovers the row. For example, menu id 9 reads
		// httprequests row 3.
		default:
			String url = "";
			Cursor cursor = db.query("httprequests", null, "_id=" + Integer.toString(item.getItemId()-MENU_HTTPREQUEST), null, null, null, null);
			if(cursor.moveToFirst())
				url = QueryHelper.fieldByNameString(cursor, "url");
			cursor.close();
			
			// A missing row or an empty url leaves the item unhandled. Otherwise "sid" and
			// "tradepoint" are appended with "?" or "&", depending on whether the url already has
			// a query, and the url is opened in a viewer.
			if(url.length() > 0)
			{
				String params = "";
				tradepoint = QueryHelper.fieldByNameString(getCursor(), "code");
				String sid = SetupActivity.getSID(getApplicationContext());
				
				params += "sid="+sid + "&" + "tradepoint="+tradepoint;
				
				if(!url.contains("?"))
					url += "?" + params;
				else
					url += "&" + params;
					
				Uri address = Uri.parse(url);
				Intent openlink = new Intent(Intent.ACTION_VIEW, address);
				startActivity(openlink);
				
				result = true;
			} else
				result = false;
			
			break;
		}
		
		return result;
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogID) {
		Dialog dlg = null;
		
		super.onCreateDialog(dialogID);
		
		switch (dialogID) {

		case DLG_CLIENT_GROUP:
			Cursor cursor = db.rawQuery(
					"select code, view from tradepointcategories\n" +
					"where code in (select distinct category from tradepoints) order by view", null);
			
			// One extra slot is reserved so index 0 can hold the "all outlets" entry with an empty
			// code. Category i then sits at index i.
			CharSequence[] names = new CharSequence[cursor.getCount()+1];
			final String[] codes = new String[cursor.getCount()+1];
			
			names[0] = getString(R.string.lb_all_outles);
			codes[0] = "";
			
			int i = 1;
			if(cursor.moveToFirst()) {
				do {
					codes[i] = cursor.getString(0);
					names[i] = cursor.getString(1);
					i++;
				} while(cursor.moveToNext());
			}
			cursor.close();
			
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.lb_client_group)
		            .setItems(names, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int item) {
		                	// Picking the first entry drops the "GR" category filter; any other
		                	// entry replaces it with that category's code. The list then gets a
		                	// new cursor built with all current filters.
		                	if(item > 0)
		                		mQueryHelper.appendFilter("GR", 0, "category = '%s'", codes[item]);
		                	else
		                		mQueryHelper.removeFilter("GR");
		
		                	adapterBase.changeCursor(createCursor());
		                	}
		            	})
		            	.create();
			break;
		}
		
		return dlg;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

        // In picker mode the tapped row's code and view go back to the caller with RESULT_OK and
        // this activity closes; otherwise a new document is started for the row.
        if(tradepointID != null && tradepointID.length() > 0)
        {
        	Cursor cur = getCursor();
        	cur.moveToPosition(position);

        	Intent data = new Intent();
        	data.putExtra("tradepointcode", QueryHelper.fieldByNameString(cur, "code"));
        	data.putExtra("tradepointview", QueryHelper.fieldByNameString(cur, "view"));

        	setResult(RESULT_OK, data);
        	finish();
        } else
        	newDoc(id, position);
	}

	@Override
	protected List<MenuItemInfo> createContextMenus(int position, long id) {
		// Each httprequests row whose source is 'tradepoints' becomes an item with id _id +
		// MENU_HTTPREQUEST. The info item is always added last.
		List<MenuItemInfo> menus = new LinkedList<MenuItemInfo>();

		Cursor cursor = db.query("httprequests", null, "source='tradepoints'", null, null, null, null);
		if(cursor.moveToFirst()) {
			do {
				int rid = QueryHelper.fieldByNameInt(cursor, "_id");
				String view = QueryHelper.fieldByNameString(cursor, "view");
				
				menus.add(new MenuItemInfo(rid+MENU_HTTPREQUEST, view));
			} while(cursor.moveToNext());
		}
		cursor.close();
		
		menus.add(new MenuItemInfo(MENU_INFO, R.string.lb_info));
		
		return menus;
	}
	
	@Override
	protected String getContextMenuTitle(int position, long id) {
		return QueryHelper.fieldByNameString(getCursor(), "view");
	}

	private void newDoc(long id, int position) {
        
		Cursor cur = getCursor();
		cur.moveToPosition(position);
		
		// The intent carries documentid 0 along with the trade point's code and view; the document
		// kind is added once it is known.
		final Intent document = new Intent(this, DocumentHeadActivity.class);
		document.putExtra("documentid", 0L);
		document.putExtra("tradepointcode", QueryHelper.fieldByNameString(cur, "code"));
		document.putExtra("tradepointview", QueryHelper.fieldByNameString(cur, "view"));

		final DocumentKinds dks = DocumentKinds.getInstance();
		// With no document kinds a toast is shown and nothing starts. With exactly one it is used
		// at once. With more, the user picks from a dialog. In both starting cases this activity
		// finishes after launching the document screen.
		switch(dks.getItems().size()) {
		case 0:
			Toast.makeText(getBaseContext(), "Не найдено ни одного вида документа", Toast.LENGTH_LONG).show();
			break;

		case 1:
			document.putExtra("documentkindid", dks.getItems().get(0).getId());
			startActivity(document);
			finish();
			break;

		default:
			ArrayAdapter<DocumentKind> adapter = new ArrayAdapter<DocumentKind>(this, android.R.layout.select_dialog_item, dks.getItems());
    		new AlertDialog.Builder(this).setTitle("Вид документа")
            	.setAdapter(adapter,
            			new DialogInterface.OnClickListener() {
            				public void onClick(DialogInterface dialog, int which) {
            					document.putExtra("documentkindid", dks.getItems().get(which).getId());
            					startActivity(document);
            					finish();
            				}
            			})
            		.show();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

    	// Orientation is reapplied on every resume, so a change made in the setup screen takes
    	// effect on return.
    	if(SetupActivity.getScreenPortrait(this))
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	else
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
}
