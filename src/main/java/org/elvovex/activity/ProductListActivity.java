/*
 * Shows the product catalogue for one trade point's order document and lets the user set a
 * quantity and case type for each product. Launch extras supply the trade point, price type and
 * the DocumentTable being edited. onCreate builds the temporary prevorder table from the most
 * recent earlier visit. createCursor joins products with that table, the per-trade-point info and,
 * in order mode, the productorder table. Menu toggles, the search box, the group picker and the
 * order toggle each add or remove a named filter in mQueryHelper or change mode, and then rebuild
 * the cursor. Edits go through changeQuantity into documentTable, which is returned to the caller
 * by close.
 */
package org.elvovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.elvovex.R;
import org.elvovex.adapter.ProductListAdapter;
import org.elvovex.data.DataFactory;
import org.elvovex.data.DocumentTable;
import org.elvovex.data.PriceType;
import org.elvovex.data.ProductItem;
import org.elvovex.data.ProductItem.CaseTypes;
import org.elvovex.db.QueryHelper;
import org.elvovex.interfaces.onDocDataChange;
import org.elvovex.utils.MenuItemInfo;

/**
 * Also serves as the adapter's filter provider (runQuery), the list's key listener, the click
 * listener for the toolbar buttons and the change listener of documentTable, which refreshes the
 * total.
 */
public class ProductListActivity extends AbsListActivity implements
		FilterQueryProvider, OnKeyListener, OnClickListener, onDocDataChange {

	/**
	 * Параметры активности
	 */
	private Bundle activityExtras;

	/**
	 * Set by the list's touch listener before each click, and read by onListItemClick to choose
	 * between opening the quantity dialog and incrementing in place.
	 */
	private TouchAreas touchArea;

	/**
	 * Код торговой точки
	 */
	private String tradepointID;
	/**
	 * Представление торговой точки
	 */
	private String tradepointView;
	/**
	 * Код вида цены
	 */
	private String priceTypeID;
	/**
	 * Имя поля таблицы БД, содержащее цену
	 */
	private String priceTypeDBField;
	/**
	 * Код документа
	 */
	private long documentID;
	/**
	 * Код текущей группы товаров
	 */
	private String groupCode = "";
	/**
	 * Представление текущей группы товаров
	 */
	private String groupView = "";

	/**
	 * Редактируемый документ
	 */
	private DocumentTable documentTable;
	/**
	 * Флаг был задан фильтр
	 */
	private boolean mFilteredFlag = false;
	/**
	 * True while the list shows only products already in the document, through an inner join with
	 * the productorder table. The where-clause filters are then ignored.
	 */
	private boolean mFilterOrder = false;

	/**
	 * Фильтр для наличия товаров
	 */
	private boolean productAvailableFlag;
	/**
	 * Фильтр для цен товаров
	 */
	private boolean productPriceFlag;
	/**
	 * Флаг поиска по наименованию товара
	 */
	private boolean searchInWare;
	/**
	 * Фильтр для комментариев
	 */
	private boolean searchNotComment;
	/**
	 * Флаг "Был ли модифицирован документ"
	 */
	private boolean modified = false;

	/**
	 * Keys under which the availability and price conditions are stored in mQueryHelper, so each
	 * can be removed again on its own.
	 */
	private static final String FILTER_AVAILABLE = "AVAILABLE";
	private static final String FILTER_PRICE = "PRICE";

	/**
	 * Kept in step with mFilterOrder by setFilterOrder, which updates the button only when its
	 * state differs.
	 */
	private ToggleButton filterOrderToggleButton;

	/** имя файла с настройками */
	private static final String PREFS_NAME = "products_preferences";
	/** ключ в настройках для наличия */
	private static final String PRODUCT_AVAILABLE_PREFS = "product_available";
	/** ключ в настройках для цены */
	private static final String PRODUCT_PRICE_PREFS = "product_price";

	/**
	 * Id passed to showDialog when Back is pressed with unsaved changes; onCreateDialog builds the
	 * matching dialog.
	 */
	private static final int DLG_QUERY_SAVE = 0;

	/**
	 * Fixed option menu ids. Context menu items for HTTP requests use MENU_HTTPREQUEST plus the
	 * request's row id, so one id range covers any number of requests.
	 */
	private static final int MENU_PRODUCT_PRESENCE_SWITCH = Menu.FIRST;
	private static final int MENU_PRODUCT_PRICE_SWITCH = Menu.FIRST + 1;
	private static final int MENU_PRODUCT_SEARCH_COMMENT = Menu.FIRST + 2;
	private static final int MENU_PRODUCT_SEARCH_NOTCOMMENT = Menu.FIRST + 3;
	private static final int MENU_CLEAN = Menu.FIRST + 4;
	private static final int MENU_HTTPREQUEST = Menu.FIRST + 5;

	/** код запроса для ввода спецификации */
	private static final int A_RESULT_QTY = 0;
	/** код запроса для выбора группы товаров */
	private static final int A_RESULT_PRODUCT_GROUP = 1;

	/**
	 * Currency format used to display the document total in totalTextView.
	 */
	private DecimalFormat cf;
	private TextView totalTextView;
	private TextView productGroupTextView;

	/**
	 * Формат для записи даты в БД
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.getDefault());

	/**
	 * Последний использованный тип упаковки. По умолчанию - базовый
	 */
	private ProductItem.CaseTypes lastUseCaseType = ProductItem.CaseTypes.Base;

	/**
	 * Загрузка настроечных параметров
	 */
	private void loadPreferences() {
		// Restores both filter flags, which also adds or removes the matching conditions in
		// mQueryHelper. The caller must rebuild the cursor afterwards for them to take effect.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		changeFilterAvailable(prefs.getBoolean(PRODUCT_AVAILABLE_PREFS, false));
		changeFilterPrice(prefs.getBoolean(PRODUCT_PRICE_PREFS, false));
	}

	/**
	 * Сохранение настроечных параметров
	 */
	private void savePreferences() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Writes the current flags so the next launch starts with the same availability and price
		// filters; called from onDestroy.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PRODUCT_AVAILABLE_PREFS, productAvailableFlag);
		editor.putBoolean(PRODUCT_PRICE_PREFS, productPriceFlag);
		editor.commit();
	}

	/**
	 * Конструктор
	 */
	public ProductListActivity() {
		// Every row gets the constant 0 as _id, so rows are told apart by their code column rather
		// than by id, as onListItemClick and onContextItemSelected do.
		super(R.layout.product_list, "products", new String[] { "0 _id",
				"view", "available", "price", "casesize", "productgroup",
				"code", "infoshort" }, "viewcase");
	}

	/**
	 * Создание активности
	 * 
	 * @param savedInstanceState
	 *            сохраненное состояние
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Получение и сохранение параметров активности
		activityExtras = getIntent().getExtras();
		// The extras are read before super.onCreate, so these fields already hold their values
		// while it runs. A documentid of 0 marks a new document (see isNewDocument).
		documentID = activityExtras.getLong("documentid");
		tradepointID = activityExtras.getString("tradepointcode");
		tradepointView = activityExtras
				.getString("tradepointview");
		priceTypeID = activityExtras.getString("docpricetype");
		documentTable = activityExtras.getParcelable("documenttable");

		super.onCreate(savedInstanceState);

		// cf must be set and totalTextView found before onDataChange is called below, because it
		// formats the total into that view.
		cf = SetupActivity.getCurrencyFormat(this, true);

		totalTextView = (TextView) findViewById(R.id.tvDocTotal);
		productGroupTextView = (TextView) findViewById(R.id.tvPoductGroup);

		// Registers this activity for change notifications, then calls onDataChange once directly
		// so the current total shows at once.
		documentTable.setOnDocDataChange(this);

		onDataChange();

		adapterBase.setFilterQueryProvider(this);

		getListView().setOnKeyListener(this);

		// Finds the latest document date before today. The calendar is truncated to midnight, so
		// any document dated today is excluded by the docdate < ? test, and the limit of 1 keeps
		// only the newest earlier date.
		Date prevDocumentDate = null;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		String filter = "tradepoint = ? and docdate < ?";
		Cursor cursor = db.query("documents", new String[] { "docdate" }, 
				filter, new String[] { tradepointID, dateFormat.format(cal.getTime()) }, 
				null, null, "docdate desc", "1");
		if (cursor.moveToFirst()) {
			String str = QueryHelper.fieldByNameString(cursor, "docdate");

			// An unparsable date leaves prevDocumentDate null, so no previous-visit quantities are
			// loaded and prevorder stays empty.
			try {
				prevDocumentDate = dateFormat.parse(str);
			} catch (ParseException e) {
				e.printStackTrace();
				prevDocumentDate = null;
			}
		}
		cursor.close();

		// The temporary table is emptied on every create, so quantities from an earlier trade
		// point never carry over.
		db.execSQL("create TEMPORARY table if not exists prevorder (product varchar(20) not null primary key, quantity text not null)");
		db.execSQL("delete from prevorder");
		if (prevDocumentDate != null) {
			ArrayList<Long> orderIDs = new ArrayList<Long>();
			ArrayList<Long> replacementIDs = new ArrayList<Long>();
			Log.d("products", "prev visit date:" + prevDocumentDate.toString());
			// Collects every document of this trade point dated on that previous day, matched by
			// date(docdate) so the time of day is ignored.
			cursor = db.query("documents", new String[] { "_id" },
					"tradepoint = ? and date(docdate) = ?",
					new String[] { tradepointID,
							dateFormat.format(prevDocumentDate) }, null, null,
					"docdate desc");
			if (cursor.moveToFirst()) {
				do {
					long id = QueryHelper.fieldByNameLong(cursor, "_id");
					// A document with property ВидЗаявки = ЗаменаБрака goes into replacementIDs
					// (second column). All other documents of that day go into orderIDs.
					Cursor propertyCursor = db.query(
							"documentproperties",
							new String[] { "property, value" },
							"document = ? and property = ? and value = ?",
							new String[] { Long.toString(id), "ВидЗаявки",
									"ЗаменаБрака" }, null, null, null);
					if (propertyCursor.moveToFirst()) {
						replacementIDs.add(id);
					} else
						orderIDs.add(id);

					propertyCursor.close();
				} while (cursor.moveToNext());
			}
			cursor.close();

			// Builds comma-separated id lists for the two IN clauses, for example ids 12 and 15
			// become "12,15".
			String orderIDList = "";
			for (Long id : orderIDs) {
				if (orderIDList.length() > 0)
					orderIDList += ",";
				orderIDList += Long.toString(id);
			}
			String replacementIDList = "";
			for (Long id : replacementIDs) {
				if (replacementIDList.length() > 0)
					replacementIDList += ",";
				replacementIDList += Long.toString(id);
			}
			// Количества прошлого визита: обычные заявки / замена брака
			String sql = "insert into prevorder select product, cast(ifnull(q1, 0) as int)||case when ifnull(q2, 0) != 0 then '/'||cast(ifnull(q2, 0) as int) else '' end quantity from "
					+ "(select product, sum(case when document in ("
					+ orderIDList
					+ ") then quantity else 0 end) q1, sum(case when document in ("
					+ replacementIDList
					+ ") then quantity else 0 end) q2 from "
					+ "documentrows group by product) as q";
			db.execSQL(sql);
		}

		filterOrderToggleButton = (ToggleButton) findViewById(R.id.tbOrder);

		findViewById(R.id.btGroups).setOnClickListener(this);
		findViewById(R.id.btSearch).setOnClickListener(this);
		filterOrderToggleButton.setOnClickListener(this);
		findViewById(R.id.btOK).setOnClickListener(this);
		View view = findViewById(R.id.btMenu);
		// The on-screen menu button is shown only when the setting asks for it; otherwise the
		// options menu is reached only through the device key.
		if (SetupActivity.getScreenMenu(this)) {
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(this);
		} else
			view.setVisibility(View.GONE);

		setTitle(tradepointView);

		// A new, empty document starts by choosing a product group. An existing or non-empty one
		// opens in order mode, showing only the products it already holds.
		if (isNewDocument() && documentTable.getValues().isEmpty()) {
			// Start product group choose
			Intent intent = new Intent(this, ProductGroupsListActivity.class);
			intent.putExtra("productgroupcode", groupCode);
			startActivityForResult(intent, A_RESULT_PRODUCT_GROUP);
		} else {
			setFilterOrder(true);
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Width of the quantity touch zone: 82 dp converted to pixels and rounded. At density 1.5
		// that is 82*1.5+0.5 = 123.5, so 123 px; on a 480 px wide screen, touches with x above 357
		// count as Quantity.
		final int quantityAreaWidth = (int) (82 * dm.density + 0.5f);

		getListView().setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);

				// The x coordinate is relative to the list view, while the limit is computed from
				// the full display width. These match when the list spans the whole screen.
				int posx = (int) event.getX();

				// A touch in the rightmost quantityAreaWidth pixels marks the quantity area.
				// onListItemClick reads this value on the click that follows.
				if (posx > (dm.widthPixels - quantityAreaWidth))
					touchArea = TouchAreas.Quantity;
				else
					touchArea = TouchAreas.Name;

				// Returning false leaves the event unconsumed, so the list still performs its
				// normal click and onListItemClick runs with the area just recorded.
				return false;
			}
		});

		// Preferences are applied after any cursor built by setFilterOrder above, so the cursor is
		// built again here to include the restored filters.
		loadPreferences();
		adapterBase.changeCursor(createCursor());
	}

	/**
	 * Parts of a list row a touch can land on; onListItemClick switches on the value recorded in
	 * touchArea.
	 */
	private enum TouchAreas {
		Name, Pack, Quantity
	};

	/**
	 * Завершение активности
	 */
	@Override
	protected void onDestroy() {
		// Saves the filter flags while the activity is being torn down, so they survive to the
		// next launch.
		savePreferences();
		super.onDestroy();
	}

	/**
	 * Формирует список пунктов контекстного меню, исходя из данных таблицы
	 * httprequests.
	 * 
	 * @param position
	 *            позиция элемента списка
	 * @param id
	 *            идентификатор элемента списка
	 * @return список действий над HTTP-запросами.
	 */
	protected List<MenuItemInfo> createContextMenus(int position, long id) {
		// Builds one context menu entry per row of httprequests whose source is 'nomenclature',
		// labelled with its view column. The position and id arguments are not used.
		List<MenuItemInfo> menus = new LinkedList<MenuItemInfo>();
		
		Cursor cursor = db.query("httprequests", null, 
				"source='nomenclature'", 
				null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				int rid = QueryHelper.fieldByNameInt(cursor, "_id");
				String view = QueryHelper.fieldByNameString(cursor, "view");
				menus.add(new MenuItemInfo(MENU_HTTPREQUEST + rid, view));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return menus;
	}

	/**
	 * Обработчик выбора пункта контекстного меню.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Maps the item id back to an httprequests row by subtracting MENU_HTTPREQUEST: for
		// example, an id of MENU_HTTPREQUEST+3 selects row _id 3.
		super.onContextItemSelected(item);
		
		boolean handled = false;
		String url = "";

		Cursor cursor = db.query("httprequests", null, 
				"_id=" + Integer.toString(item.getItemId()-MENU_HTTPREQUEST), 
				null, null, null, null);
		if (cursor.moveToFirst()) {
			url = QueryHelper.fieldByNameString(cursor, "url");
		}
		cursor.close();
		
		// An empty or absent url leaves the item unhandled and returns false.
		if (url.length() > 0) {
			String param = "";
			// Takes the product code from the row the list cursor is currently on.
			cursor = getCursor();
			String product = QueryHelper.fieldByNameString(cursor, "code");
			
			String sid = SetupActivity.getSID(getApplicationContext());
			param += "sid=" + sid + "&";
			param += "tradepoint=" + tradepointID + "&";
			param += "product=" + product;
			
			// Adds sid, tradepoint and product as query parameters, starting with ? when the url
			// has no query yet and with & when it already has one.
			if (!url.contains("?")) {
				url = url + "?" + param;
			} else {
				url = url + "&" + param;
			}
			
			Uri address = Uri.parse(url);
			// Opens the built address with ACTION_VIEW, so whatever app handles that kind of
			// address shows the page.
			Intent openlink = new Intent(Intent.ACTION_VIEW, address);
			startActivity(openlink);

			handled = true;
		}
		
		return handled;
	}

	/**
	 * Создание нового документа?
	 * 
	 * @return да - создание, нет - редактирование
	 */

	private boolean isNewDocument() {
		// Zero is the documentid used when the caller opens a document that does not exist yet.
		return documentID == 0;
	}

	/**
	 * Включение режима последовательного заказа
	 * 
	 * @param value
	 *            вкл/выкл
	 */
	private void setFilterOrder(boolean value) {
		// Does nothing when the mode is unchanged, so a repeated call neither rebuilds the table
		// nor requeries.
		if (mFilterOrder != value) {
			mFilterOrder = value;
			if (filterOrderToggleButton.isChecked() != mFilterOrder)
				filterOrderToggleButton.setChecked(mFilterOrder);
			if (mFilterOrder) {
				// Drops and refills productorder from the document's current product codes. This
				// is a snapshot: products added later appear in order mode only after the mode is
				// switched off and on again.
				db.execSQL("drop table if exists productorder");
				db.execSQL("create table if not exists productorder (productcode varchar(20) not null primary key)");

				ContentValues cval = new ContentValues();
				for (String product : documentTable.getValues().keySet()) {
					cval.put("productcode", product);
					db.insert("productorder", null, cval);
				}
			}
			adapterBase.changeCursor(createCursor());
		}
	}

	/**
	 * Создание адаптера документа
	 * 
	 * @param cursor
	 *            курсор
	 * @return новый адаптер
	 */
	@Override
	protected CursorAdapter createAdapter(Cursor cursor) {
		// Binds "code" to both the quantity and pack views. The adapter receives documentTable,
		// which presumably lets it look up each product's item by code.
		return new ProductListAdapter(this, R.layout.product_list_item, cursor,
				new String[] { "view", "available", "casesize", "price",
						"code", "code", "prevquantity", "infoshort" },
				new int[] { R.id.tvDocGoods, R.id.tvDocAvilable,
						R.id.tvDocCasesize, R.id.tvDocPrice, R.id.tvDocQty,
						R.id.tvDocPack, R.id.tvDocPrevQty, R.id.tvInfo },
				documentTable);
	}

	/**
	 * Создание курсора
	 * 
	 * @return курсор
	 */
	@Override
	protected Cursor createCursor() {
		// The price column name is resolved once, from the price types available to this trade
		// point, by matching priceTypeID. If several entries match, the last one wins.
		if (priceTypeDBField == null || priceTypeDBField.length() == 0) {
			List<PriceType> priceTypes = DataFactory.getPricesByTradepoint(db,
					tradepointID);
			for (Iterator<PriceType> it = priceTypes.iterator(); it.hasNext();) {
				PriceType pt = it.next();
				if (priceTypeID.equals(pt.getId()))
					priceTypeDBField = pt.getDBField();
			}
		}
		// Makes sure temp.prevorder exists whenever a cursor is built, so the left join never
		// refers to a missing table, whatever the call order. The join returns an empty
		// prevquantity when no previous quantity exists.
		db.execSQL("create TEMPORARY table if not exists prevorder (product varchar(20) not null primary key, quantity text not null)");
		String priceField = "products." + priceTypeDBField;

		// The per-trade-point short info overrides the product's own info when present, through
		// ifnull on the left-joined tradepointproductinfo.
		String sql = "select 0 as _id, "
				+ "products.code, "
				+ "products.view, "
				+ "products.available, "
				+ priceField + " as price, "
				+ "products.casesize, "
				+ "products.productgroup, "
				+ "ifnull(tradepointproductinfo.infoshort, "
				+ "products.infoshort) as "
				+ "infoshort, ifnull(po.quantity, '') as prevquantity from products" 
				+ " left join temp.prevorder po on po.product = "
				+ "products.code"
				+ " left join tradepointproductinfo on tradepointproductinfo.product = "
				+ "products.code" 
				+ " and tradepointproductinfo.tradepoint = "
				+ DatabaseUtils.sqlEscapeString(tradepointID);
		// Order mode shows exactly the document's products and skips all filters; otherwise every
		// active filter from mQueryHelper becomes the where clause.
		if (mFilterOrder)
			sql += " inner join productorder on productorder."
					+ "productcode = "
					+ "products.code";
		else {
			String whereClause = mQueryHelper.getFilter();
			if (whereClause != null) {
				// Only the first "price" in the combined clause is rewritten to the qualified
				// column. For example, "price > 0" becomes "products.<field> > 0".
				sql += " where " + whereClause.replaceFirst("price", priceField);
				sql += " collate nocase ";
			}
		}

		sql += " order by viewcase";
		return mQueryHelper.createCursor(db, sql, null);
	}

	/**
	 * Формирование меню активности
	 * 
	 * @param menu
	 *            меню
	 * @return true - да
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and rebuilt on every opening, so each toggle's label shows the
		// action that flips its current state: when the filter is on, the item offers to turn it
		// off.
		menu.clear();
        
		if (productAvailableFlag)
			menu.add(0, MENU_PRODUCT_PRESENCE_SWITCH, 0,
					R.string.lb_product_presence_off);
		else
			menu.add(0, MENU_PRODUCT_PRESENCE_SWITCH, 0,
					R.string.lb_product_presence_on);

		if (productPriceFlag)
			menu.add(0, MENU_PRODUCT_PRICE_SWITCH, 0,
					R.string.lb_product_price_off);
		else
			menu.add(0, MENU_PRODUCT_PRICE_SWITCH, 0,
					R.string.lb_product_price_on);
		
		menu.add(0, MENU_PRODUCT_SEARCH_COMMENT, 0, R.string.lb_search_comment);
		menu.add(0, MENU_PRODUCT_SEARCH_NOTCOMMENT, 0,
				R.string.lb_search_notcomment);
		
		MenuItem menuItem = menu.add(0, MENU_CLEAN, 0,
						R.string.lb_product_clean);
		menuItem.setIcon(android.R.drawable.ic_menu_delete);
		return true;
	}

	/**
	 * Изменяет режим фильтра - показыввть с наличием
	 * 
	 * @param value
	 *            вкл/выкл
	 */
	private void changeFilterAvailable(boolean value) {
		// Only edits mQueryHelper's filter set; callers rebuild the cursor themselves.
		productAvailableFlag = value;
		if (productAvailableFlag)
			mQueryHelper.appendFilter(FILTER_AVAILABLE, 0, "available > 0");
		else
			mQueryHelper.removeFilter(FILTER_AVAILABLE);
	}

	/**
	 * Изменяет режим фильтра - показывать с ценой
	 * 
	 * @param value
	 *            вкл/выкл
	 */
	private void changeFilterPrice(boolean value) {
		// Same pattern as changeFilterAvailable. The "price" text here is later rewritten to the
		// real price column by createCursor.
		productPriceFlag = value;
		if (productPriceFlag)
			mQueryHelper.appendFilter(FILTER_PRICE, 0, "price > 0");
		else
			mQueryHelper.removeFilter(FILTER_PRICE);
	}

	/**
	 * Обработчик выбора пункта меню
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		// Each filter toggle rebuilds the cursor at once. The two comment searches only set the
		// mode flags read by runQuery and bring up the keyboard.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_PRODUCT_PRESENCE_SWITCH:
			changeFilterAvailable(!productAvailableFlag);
			adapterBase.changeCursor(createCursor());
			break;
		case MENU_PRODUCT_PRICE_SWITCH:
			changeFilterPrice(!productPriceFlag);
			adapterBase.changeCursor(createCursor());
			break;
		case MENU_PRODUCT_SEARCH_COMMENT:
			searchInWare = false;
			searchNotComment = false;
			startSearchManager();
			break;
		case MENU_PRODUCT_SEARCH_NOTCOMMENT:
			searchInWare = false;
			searchNotComment = true;
			startSearchManager();
			break;
		case MENU_CLEAN:
			new AlertDialog.Builder(this)
					.setTitle(R.string.msg_QyeryYesNoTitle)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.msg_QyeryDeleteOrderList)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Clearing empties the document's items, and the list is
									// redrawn so the quantities disappear.
									documentTable.clear();
									adapterBase.notifyDataSetChanged();
								}
							})
					.setNegativeButton(R.string.no, null).show();
			break;
		default:
			// Unknown ids return false, so other handlers can process the item.
			res = false;
		}
		return res;
	}

	/**
	 * Запуск поиска
	 */
	private void startSearchManager() {
		// Toggles the soft keyboard; the typed text reaches runQuery through the adapter's filter.
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.toggleSoftInput(0, 0);
	}

	/**
	 * Обработчик сообщений от клавиатуры
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Back asks whether to save only when no text filter is active and the document was
		// changed; in other cases it is not consumed here. Search starts a name search. Returning
		// true consumes the key.
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN && !mFilteredFlag
				&& modified)
			showDialog(DLG_QUERY_SAVE);
		else if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			searchInWare = true;
			searchNotComment = false;
			startSearchManager();
		} else
			res = false;
		return res;
	}

	/**
	 * Переключение режимов спецификации
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);

		// Reads the clicked row from the list cursor. A product not yet in the document gets a new
		// item with zero quantity and the last used case type.
		Cursor cur = getCursor();
		String productCode = QueryHelper.fieldByNameString(cur,
						"code");
		ProductItem productItem = documentTable.get(productCode);
		if (productItem == null) {
			float price = QueryHelper.fieldByNameFloat(cur, "price");
			float caseSize = QueryHelper.fieldByNameFloat(cur, "casesize");
			ProductItem.CaseTypes productCaseType = lastUseCaseType;
			// In pack mode the unit price is multiplied by the case size: price 10 with casesize
			// 12 gives 120 per pack.
			if (productCaseType == CaseTypes.Pack)
				price *= caseSize;
			productItem = new ProductItem(0, price, productCaseType, caseSize, 0);
		}

		// Pack and Quantity touches edit in place through changeQuantity, Quantity adding one
		// unit. Any other touch opens InputQtyActivity, whose result comes back in
		// onActivityResult under A_RESULT_QTY.
		if (touchArea == TouchAreas.Pack) {
			productItem.nextCaseType();
			changeQuantity(productCode, productItem);
		} else if (touchArea == TouchAreas.Quantity) {
			productItem.quantity += 1;
			changeQuantity(productCode, productItem);
		} else {
			Intent intent = new Intent(this, InputQtyActivity.class);
			intent.putExtra("productcode", productCode);
			intent.putExtra("productview", QueryHelper.fieldByNameString(cur, "view"));
			intent.putExtra("productitem", productItem);
			startActivityForResult(intent, A_RESULT_QTY);
		}
	}

	/**
	 * Обработчик нажатий на кнопки
	 */
	public void onClick(View v) {
		// Dispatches the toolbar buttons. OK returns the document, Groups opens the group picker
		// for a result, and the toggle switches order mode to its new checked state.
		switch (v.getId()) {
		case R.id.btMenu:
			openOptionsMenu();
			break;
		case R.id.btOK:
			close(Activity.RESULT_OK);
			break;
		case R.id.btSearch:
			searchInWare = true;
			searchNotComment = false;
			startSearchManager();
			break;
		case R.id.btGroups:
			// Показываем дерево номеклатуры по клику на группах
			Intent intent = new Intent(this, ProductGroupsListActivity.class);
			intent.putExtra("productgroupcode", groupCode);
			startActivityForResult(intent, A_RESULT_PRODUCT_GROUP);
			break;
		case R.id.tbOrder:
			setFilterOrder(((ToggleButton) v).isChecked());
			break;
		}
	}

	/**
	 * Закрытие активности
	 * 
	 * @param result
	 *            код результата завершения работы активности
	 */
	private void close(int result) {
		// Only RESULT_OK returns data: the edited documentTable under the same "documenttable" key
		// it arrived with. Any other code finishes without setting a result.
		switch (result) {
		case Activity.RESULT_OK:
			Intent data = new Intent();
			data.putExtra("documenttable", documentTable);
			setResult(Activity.RESULT_OK, data);
			finish();
			break;
		default:
			finish();
		}
	}

	/**
	 * Запуск запроса
	 * 
	 * @param constraint
	 *            строка для запроса
	 * @return курсор, содержащий запрос.
	 */
	@Override
	public Cursor runQuery(CharSequence constraint) {
		// An empty or blank constraint clears the search filter and clears mFilteredFlag, which
		// onKey checks before offering to save.
		String str = constraint.toString().trim();
		mFilteredFlag = (str.length() > 0);

		if (mFilteredFlag) {
			// Экранирование кавычек для SQL-литерала
			str = str.replace("'", "''");
			String filterStr;
			// searchInWare matches the upper-cased text against viewcase. Otherwise the effective
			// short info is matched, or must not match when searchNotComment is set.
			if (searchInWare) {
				str = str.toUpperCase(Locale.getDefault());
				filterStr = "viewcase like ('%" + str + "%')";
			}
			else if (searchNotComment) {
				filterStr = "not ifnull(tradepointproductinfo.infoshort, products.infoshort) like ('%"+ str +"%')";
			} else {
				filterStr = "ifnull(tradepointproductinfo.infoshort, products.infoshort) like ('%"+ str +"%')";
			}
				
			// The search condition is always stored under the single key LIKE_NAME, which
			// removeFilter below uses to drop it.
			mQueryHelper.appendFilter("LIKE_NAME", 0, filterStr);

		} else
			mQueryHelper.removeFilter("LIKE_NAME");

		return createCursor();
	}

	/**
	 * Создание диалогов
	 * 
	 * @param id
	 *            идентификатор диалога
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Yes closes with the document as result and No closes as cancelled; any other id returns
		// null.
		super.onCreateDialog(id);
		AlertDialog dialogDetails = null;
		switch (id) {
		case DLG_QUERY_SAVE:
			dialogDetails = new AlertDialog.Builder(this)
					.setTitle(R.string.msg_QyeryYesNoTitle)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.msg_QyerySaveProducts)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									close(Activity.RESULT_OK);
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									close(Activity.RESULT_CANCELED);
								}
							}).create();
		}
		return dialogDetails;
	}

	/**
	 * Обработчик активности
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored. A group result replaces the group filter, or removes it
		// when the empty code is returned; a quantity result stores the edited item.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case A_RESULT_PRODUCT_GROUP:
				groupCode = data.getStringExtra("productcode");
				groupView = data.getStringExtra("productview");
				// Меняем группу в названии окна
				productGroupTextView.setText(groupView);

				// The group code is inserted into the quoted format "productgroup = '%s'" by
				// mQueryHelper.
				if (groupCode.length() != 0)
					mQueryHelper.appendFilter("productgroup",
							0, "productgroup = '%s'",
							groupCode);
				else
					mQueryHelper.removeFilter("productgroup");
				adapterBase.changeCursor(createCursor());
				break;
			case A_RESULT_QTY:
				String productCode = data.getStringExtra("productcode");
				ProductItem productItem = data.getParcelableExtra("productitem");
				changeQuantity(productCode, productItem);
				break;
			}
		}
	}

	/* Интерфейс onDocDataChange */
	@Override
	public void onDataChange() {
		// Получаем и выводим сумму документа
		float sumTotal = documentTable.getSum();
		// Called on documentTable changes and once from onCreate; it shows the document sum in the
		// currency format.
		totalTextView.setText(cf.format(sumTotal));
	}

	/**
	 * Изменить количество товара.
	 * 
	 * @param productCode
	 *            код товара
	 * @param productItem
	 *            позиция
	 */
	private void changeQuantity(String productCode, ProductItem productItem) {
		// Сохраняем введенное значение
		modified = true;
		// Marks the document as modified, which makes Back offer to save. It remembers the item's
		// case type so the next new item starts with it, and tells the adapter whether pack mode
		// is active.
		documentTable.put(productCode, productItem);
		lastUseCaseType = productItem.getCaseType();
		((ProductListAdapter) adapterBase).setUseCase(lastUseCaseType == CaseTypes.Pack);
		adapterBase.notifyDataSetChanged();
	}

	/**
	 * Reapplies the orientation chosen in settings on each resume, so a change made in the
	 * settings screen takes effect on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (SetupActivity.getScreenPortrait(this))
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

}
