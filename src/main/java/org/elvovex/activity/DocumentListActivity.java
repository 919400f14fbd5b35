/*
 * Lists stored documents newest first, shows today's sent and total counts and sums, and routes to
 * document editing, copying, new documents, data exchange, reports and setup. onResume prunes old
 * sent documents, reloads document kinds and calls refresh, which recomputes the totals and swaps
 * in a fresh cursor from createCursor. That query is narrowed by two fields: tradepointID, taken
 * from the launching intent, and filterName, set by the type-to-filter callback runQuery. Row
 * actions read columns from the adapter's cursor at the clicked position, then either start
 * DocumentHeadActivity or change the documents table directly and refresh.
 */
package org.elvovex.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.elvovex.R;
import org.elvovex.adapter.DocumentListAdapter;
import org.elvovex.data.DocumentKinds;
import org.elvovex.data.DocumentKindsFactory;
import org.elvovex.db.DBAgenta;
import org.elvovex.db.QueryHelper;
import org.elvovex.utils.Const;
import org.elvovex.utils.MenuItemInfo;

public class DocumentListActivity extends AbsListActivity implements FilterQueryProvider, View.OnClickListener
{
	/**
	 * Empty means no trade point filter; otherwise createCursor limits rows to documents of this
	 * trade point code.
	 */
	private String tradepointID = "";
	/**
	 * Upper-cased filter text from runQuery. It persists, so later refreshes keep the same filter.
	 */
	private String filterName = "";
	private Bundle activityExtras;
	
	private final static int MENU_EDIT = 1;
	private final static int MENU_DELETE = 2;
	private final static int MENU_RESEND = 3;
	private final static int MENU_STATUS_EDIT = 4;
	private final static int MENU_STATUS_PREPARE_SEND = 5;
	private final static int MENU_PREFERENCES = 6;
	private final static int MENU_COPY = 7;
	
	/**
	 * Set by the first Back press and cleared in onResume, so a second consecutive Back press is
	 * needed to leave.
	 */
	private boolean isExitFlag;
	
	public DocumentListActivity() 
    {
		// Passes the layout, table name, column list and default sort order to the base list
		// activity.
		super(R.layout.document_list, 
			  "documents",
			  new String[] {"_id", "kind", "tradepoint", "tradepointview", "docdate", "summ", "state"},
			  "docdate desc");
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The trade point is read before super.onCreate, so any cursor the base class builds
		// during creation is already filtered.
		activityExtras = getIntent().getExtras();
		if (activityExtras != null && activityExtras.containsKey("tradepointcode"))
			tradepointID = activityExtras.getString("tradepointcode");
		super.onCreate(savedInstanceState);
		adapterBase.setFilterQueryProvider(this);
		
		String version = "";
		try 
		{
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		// The installed versionName is written to setup only when it differs from the stored one.
		// If the package lookup fails, the empty string is stored instead.
		if (!version.equals(SetupActivity.getClientVersion(this)))
			SetupActivity.setClientVersion(this, version);
		
		String appName = getString(R.string.app_name);
		setTitle(appName + " v" + SetupActivity.getClientVersionView(this));
		
		findViewById(R.id.btNewDocument).setOnClickListener(this);
		findViewById(R.id.btExchange).setOnClickListener(this);
		findViewById(R.id.btSearch).setOnClickListener(this);
		
		View v = findViewById(R.id.btMenu);
		// The on-screen menu button is redundant on devices with a hardware menu key, so it is
		// hidden there.
		if (SetupActivity.hasPermanentMenuKey(this))
			v.setVisibility(View.GONE);
		else
		{
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		}
		
		Log.d("start", "db version " + Integer.toString(db.getVersion()));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if(SetupActivity.getScreenPortrait(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Re-arms the double-Back exit each time the screen returns to the foreground.
		isExitFlag = false;
		try {
			// Reloads document kinds from the database on every resume, so kinds changed elsewhere
			// are picked up. A ParseException is only printed.
			DocumentKindsFactory.loadFromDB(DocumentKinds.getInstance(), db);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Button btn = (Button)findViewById(R.id.btReports);
		
		Cursor cursor = db.query("httprequests", null, 
				"source='general'", null, null, 
				null, null);
		
		// The reports button is shown only while at least one httprequests row has source
		// 'general', the same rows the reports dialog lists.
		if (cursor.moveToFirst())
		{
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
		}	
		else
			btn.setVisibility(View.GONE);
		cursor.close();
		
		// Pruning runs before refresh so the totals and list never show documents that are about
		// to be deleted.
		deleteOldDocuments();
		refresh();
	}
	
	private void deleteOldDocuments ()
	{
		// A history length of 0 turns pruning off.
		int hd = SetupActivity.getHistoryDays(getBaseContext());
		if (hd != 0)
		{
			Calendar cl = Calendar.getInstance();    	
	    	cl.add(Calendar.DATE, -hd); 
	    	// java.sql.Date.toString gives yyyy-mm-dd. With 30 days, the cutoff is today minus 30
	    	// days, and only documents in the sent state dated earlier, by string comparison, are
	    	// removed.
	    	java.sql.Date sqlDate = new java.sql.Date(cl.getTime().getTime());
	       	
	    	// Uses its own connection from DBAgenta, separate from the inherited db, and closes it
	    	// straight away.
	    	SQLiteDatabase db = new DBAgenta(this).open();
	    	db.execSQL("delete from documents where state = ? and docdate < ?", new Object[] {Const.DOCSTATE_SEND, sqlDate.toString()});
	    	db.close();
		}
	}	
	
	@Override
	protected CursorAdapter createAdapter(Cursor cursor)
	{
		return new DocumentListAdapter(this, 
				R.layout.document_list_item, 
				cursor, 
				new String[]{"docdate", "summ"}, 
				new int[]{R.id.tvTradepoint, R.id.tvDocumentInfo});
	}
	
	@Override
	protected Cursor createCursor()
	{
		 // The left joins keep documents that lack the order-kind property or kind rows, and
		 // dockind falls back to ''. The inner join on tradepoints drops any document whose trade
		 // point code has no match.
		 String text = "select d._id as _id, d.kind as kind, d.tradepoint as tradepoint, " +
				  	   "d.summ as summ, d.state as state, d.docdate as docdate, " +
				  	   "d.senddate as senddate, dks.view as documentkindview, " +
				  	   "tps.code as tradepointid, tps.view as tradepointview, " +
				  	   "ifnull(dkpv.view, '') as dockind " +
				  	   "from documents d " +
	                   " left join documentproperties dps on dps.document = d._id " +
	                   "and dps.property = 'ВидЗаявки' " +
	                   "left join ducumentkindpropertyvalues dkpv on dkpv.documentkindid = d.kind " +
	                   "and dkpv.documentkindpropertyid = dps.property " +
	                   "and dkpv.id = dps.value " +
	                   "left join ducumentkinds dks on dks.id = d.kind " +
				  	   "inner join tradepoints tps on tps.code = d.tradepoint";
		String where = "";
		if (tradepointID.length() > 0)
			where += "d.tradepoint='" + tradepointID.replace("'", "''") + "'";
		
		if (filterName.length() > 0)
		{
			if (where.length() > 0)
				where += " and ";
			where += "tps.viewcase like ('%" + filterName.replace("'", "''") + "%')";
		}
		
		if (where.length() > 0)
			text += " where " + where;
		text += " order by " + "d.docdate desc";
		return mQueryHelper.createCursor(db, text, null);
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_PREFERENCES, 0, R.string.lb_setup);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		boolean result = false;
		switch (item.getItemId())
		{
			case MENU_PREFERENCES:			
					startActivity(new Intent(this, SetupActivity.class));
				result = true;
				break;
		}
		return result; 
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.btMenu:
				openOptionsMenu();
				break;
			case R.id.btSearch:
				startSearchManager();
				break;
			case R.id.btNewDocument:
				startActivity(new Intent(this, ClientListActivity.class));
				break;
			case R.id.btReports:
				// A new query feeds the dialog. startManagingCursor lets the activity handle this
				// cursor's lifecycle, because the click listener still reads it after this method
				// returns.
				final Cursor cursor = db.query("httprequests", null, 
						"source='general'", null, null, 
						null, null);
				
				startManagingCursor(cursor);
				new AlertDialog.Builder(this)
				.setTitle("Выбор отчета")
				.setSingleChoiceItems(cursor, -1, "view", new DialogInterface.OnClickListener() {
							                     public void onClick(DialogInterface dialog, int item) 
							                     {
							                     	dialog.dismiss();
							                     	cursor.moveToPosition(item);
							                     	String url = QueryHelper.fieldByNameString(cursor, "url");
							                     	if (url.length() > 0)
							                     	{
							                    		 String params = "";

							                    		 String sid = SetupActivity.getSID(getApplicationContext());
							                    		 params += "sid=" + sid;
							                    		
							                    		 // The session id is appended with '?' when the URL
							                    		 // has no query yet and with '&' otherwise. For
							                    		 // example, report becomes report?sid=<sid>, and
							                    		 // report?a=1 becomes report?a=1&sid=<sid>.
							                    		 if (!url.contains("?"))
							                    			 url += "?" + params;
							                    		 else
							                    			 url += "&" + params;
							                    		 Uri address = Uri.parse(url);
							                    		 Intent openlink = new Intent(Intent.ACTION_VIEW, address);
							                    		 DocumentListActivity.this.startActivity(openlink);
							                     	}
							                     }
							                 })
				.create()
				.show();
				break;
			case R.id.btExchange:
				startActivity(new Intent(this, TransferActivity.class));
				break;
		}
	}
	
	private void startSearchManager()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the soft keyboard over the list, so typed text reaches the list's filter and,
		// through runQuery, createCursor.
		imm.showSoftInput(this.getListView(), 0);
	}
	
	@Override
	protected List<MenuItemInfo> createContextMenus(int position, long id)
	{
		List<MenuItemInfo> menus = new LinkedList<MenuItemInfo>();
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
			
		// The state chooses the one extra action added below, between the fixed Edit/Delete items
		// and the final Copy item.
		int documentState = QueryHelper.fieldByNameInt(cursor, "state");
		
		menus.add(new MenuItemInfo(MENU_EDIT, R.string.lb_edit));
		menus.add(new MenuItemInfo(MENU_DELETE, R.string.lb_delete));
		
		

		switch (documentState)
		{
			case Const.DOCSTATE_EDIT: 
				menus.add(new MenuItemInfo(MENU_STATUS_PREPARE_SEND, R.string.lb_doc_status_preparesend));
				break;
			case Const.DOCSTATE_PREPARE_SEND: 
				menus.add(new MenuItemInfo(MENU_STATUS_EDIT, R.string.lb_doc_status_edit));
				break;
			case Const.DOCSTATE_SEND: 
				// Resend does not send anything here. Like MENU_RESEND in onContextItemSelected,
				// it only sets the document back to the prepare-send state.
				menus.add(new MenuItemInfo(MENU_RESEND, R.string.lb_resend));
				break;
				
		}
				
		menus.add(new MenuItemInfo(MENU_COPY, R.string.lb_copy));
		
		return menus;
	}
	
	@Override
	protected String getContextMenuTitle(int position, long id)
	{
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		DecimalFormat cf = SetupActivity.getCurrencyFormat(this, true);
		// Produces a title such as №12 (150.00), with the sum in the currency format from setup.
		return "№" + QueryHelper.fieldByNameInt(cursor, "_id")
			+ " (" + cf.format(QueryHelper.fieldByNameFloat(cursor, "summ")) + ")";		

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Copied into a final local so the delete dialog's listener can use it after this method
		// returns.
		final long documentID = mi.id;
		boolean result = false;
		
		switch (item.getItemId())
		{
			case MENU_EDIT: 
				editDoc(mi.position, mi.id);
				result = true;
				break;

			case MENU_STATUS_EDIT: 
				changeState(mi.id, Const.DOCSTATE_EDIT);
				result = true;
				break;

			case MENU_STATUS_PREPARE_SEND: 
				changeState(mi.id, Const.DOCSTATE_PREPARE_SEND);
				result = true;
				break;

			case MENU_RESEND: 
				changeState(mi.id, Const.DOCSTATE_PREPARE_SEND);
				result = true;
				break;

			case MENU_DELETE:
				new AlertDialog.Builder(DocumentListActivity.this)
		          	.setTitle(R.string.msg_QyeryYesNoTitle)  
		          	.setIcon(android.R.drawable.ic_dialog_alert)  
		          	.setMessage(R.string.msg_QyeryDeleteDocument)
		          	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		          	{  
		          		public void onClick(DialogInterface dialog, int whichButton) 
		          		{  
				      			// Deletion happens only on the dialog's Yes button. The method
				      			// itself returns true at once, before the user answers.
				      			db.delete("documents", 
				              		"_id=" + documentID, 
				              		null);
				              	refresh();
		          		}  
		          	})
		         	.setNegativeButton(R.string.no, null)
		         	.show();  
				result = true;
				break;
			case MENU_COPY:
				copyDoc(mi.position, mi.id);
				result = true;
		}		
		
		return result;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		editDoc(position, id);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the adapter's current cursor after the base teardown.
		Cursor cursor = getCursor();
		if (cursor != null)
			cursor.close();
	}
	
	private void changeState(long id, int state)
	{
		ContentValues cval = new ContentValues();
		cval.put("state", state);
		// Writes only the state column of the one row with this id, then refresh updates the
		// totals and the list.
		db.update("documents", 
				cval, 
				"_id=" + id, 
				null);
		refresh();
	}

	@Override
	public Cursor runQuery(CharSequence constraint)
	{
		// Trimmed and upper-cased with the default locale to match the viewcase comparison in
		// createCursor.
		String selection = constraint.toString().trim();
		filterName = selection.toUpperCase(Locale.getDefault());
		return createCursor();
	}
	
	private void editDoc(int position, long id)
	{
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		Intent document = new Intent(DocumentListActivity.this, DocumentHeadActivity.class);
		// Reads the row's own _id, kind and trade point columns, not the id argument, so the
		// cursor must first be moved to the clicked position.
		document.putExtra("documentid", QueryHelper.fieldByNameLong(cursor, "_id"));
		document.putExtra("documentkindid", QueryHelper.fieldByNameString(cursor, "kind"));
		document.putExtra("tradepointcode", QueryHelper.fieldByNameString(cursor, "tradepointid"));
		document.putExtra("tradepointview", QueryHelper.fieldByNameString(cursor, "tradepointview"));
		startActivity(document);
	}

	private void copyDoc(int position, long id)
	{
		Cursor cursor = getCursor();
		cursor.moveToPosition(position);
		Intent document = new Intent(DocumentListActivity.this, DocumentHeadActivity.class);
		// A documentid of 0 together with basedocumentid tells DocumentHeadActivity to create a
		// new document from this one rather than open it.
		document.putExtra("documentid", 0L);
		document.putExtra("basedocumentid", QueryHelper.fieldByNameLong(cursor, "_id"));
		document.putExtra("documentkindid", QueryHelper.fieldByNameString(cursor, "kind"));
		document.putExtra("tradepointcode", QueryHelper.fieldByNameString(cursor, "tradepointid"));
		document.putExtra("tradepointview", QueryHelper.fieldByNameString(cursor, "tradepointview"));
		startActivity(document);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
	    {
	    	boolean result = true;
	    	
	    	// The first Back press only shows a long toast and swallows the key. The next one,
	    	// unless onResume ran in between, goes to the default handling.
	    	if (!isExitFlag)
	    	{
	    		Toast.makeText(this, "Для выхода из приложения нажмите кнопку Назад ещё раз", Toast.LENGTH_LONG).show();
	    		isExitFlag = true;
	    	}
	    	else
	    		result = super.onKeyDown(keyCode, event);
	    	return result;
	    }
	    else
	        return super.onKeyDown(keyCode, event);

	}
	
	private void refresh()
	{
		int cnt = 0;
		double summ = 0.0;
		int cntSended = 0;
		double summSended = 0.0;
		
		// Today's date is formatted as yyyy-MM-dd to match SQLite's date(docdate, 'start of day')
		// output in the queries below.
		String sqlDateNow = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
				.format(Calendar.getInstance().getTime());
				
		String text 
			= "select count(*) as cnt, sum(summ) as summ, docdate, date(docdate, 'start of day') as docdate2 from documents " +
			  "where date(docdate, 'start of day') = '" + sqlDateNow + "'";
		
		// An aggregate without GROUP BY yields one row, so the loop reads the count and sum once.
		Cursor cursor = db.rawQuery(text, null);
		if (cursor.moveToFirst())
			do
			{
				cnt = QueryHelper.fieldByNameInt(cursor, "cnt");
				summ = QueryHelper.fieldByNameFloat(cursor, "summ");
			} 
			while (cursor.moveToNext()); 
		cursor.close();
		
		text 
		= "select count(*) as cnt, sum(summ) as summ, docdate, date(docdate, 'start of day') as docdate2 from documents " +
		  "where date(docdate, 'start of day') = '" + sqlDateNow + "' and state = 2";
	
		cursor = db.rawQuery(text, null);
		if (cursor.moveToFirst())
			do
			{
				cntSended = QueryHelper.fieldByNameInt(cursor, "cnt");
				summSended = QueryHelper.fieldByNameFloat(cursor, "summ");
			} 
			while (cursor.moveToNext());
		cursor.close();
			
		TextView tvCount = (TextView) findViewById(R.id.tvCount);
		TextView tvSum = (TextView) findViewById(R.id.tvSum);
		
		// Shows sent over total: with 3 of 5 sent, summing 150.5 of 400, the labels read 3 / 5 and
		// 150.50 / 400.00. Locale.US keeps the decimal point fixed.
		tvCount.setText(Integer.toString(cntSended) + " / " + Integer.toString(cnt));
		tvSum.setText(String.format(Locale.US, "%.2f", summSended) + " / "+ String.format(Locale.US, "%.2f", summ));
		
		// changeCursor swaps in the newly filtered query and closes the adapter's previous cursor.
		adapterBase.changeCursor(createCursor());
	}
}
