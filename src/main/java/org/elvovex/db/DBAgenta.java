/*
 * Keeps the local SQLite database and fills it from XML files. The schema is built from a
 * string-array resource, and older versions are upgraded by adding columns. loadFromFileXML runs
 * one transaction over the file. It first stores document kinds, then streams the file with a pull
 * parser that tracks the current element as a backslash-joined path. Along the way it rebuilds the
 * reference tables, inserts rows, and adds documents that do not yet exist.
 * loadDataExternalFromFileXML streams a file the same way but only updates the available quantity
 * of existing products. Both public loaders set the shared db field that every private helper
 * writes through.
 */
package org.elvovex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.elvovex.R;
import org.elvovex.activity.SetupActivity;
import org.elvovex.data.DataFactory;
import org.elvovex.data.DocumentKinds;
import org.elvovex.data.DocumentKindsFactory;
import org.elvovex.data.PriceType;
import org.elvovex.utils.Const;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DBAgenta extends SQLiteOpenHelper
{
	/**
	 * Only the static delete() uses this fixed path; the helper itself locates the file through
	 * DATABASE_NAME, so both must name the same database.
	 */
	private final static String DATABASE_FILENAME = "data/data/org.elvovex/databases/agenta.sqlite";
	private final static String DATABASE_NAME = "agenta.sqlite";
	/**
	 * Raising this number makes existing installs run onUpgrade on next open, so each bump needs a
	 * matching step there and in the DDL resource.
	 */
	private final static int DATABASE_VERSION = 8;
	private Context mContext;
	/**
	 * Set by the public loaders through open() and closed in their finally blocks. Every
	 * add/update/save helper writes through it, so they may only run between those two points.
	 */
	private SQLiteDatabase db;
	
	public DBAgenta(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Statements run in array order, and a fresh install never passes through onUpgrade. The
		// resource must therefore already produce the schema that the upgrade steps reach.
		String[] ddl = mContext.getResources().getStringArray(R.array.ddl_of_database);
		for(String ddl_txt : ddl)
		{
			db.execSQL(ddl_txt);
		}
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int old_version, int new_version)
	{
		Log.d("onUpgradeDB", String.format("New version: %d, Old version: %d", new_version, old_version));
		// Each step is guarded by old_version < N, so an install several versions behind runs
		// every missing step in order. For example, old version 6 runs the version 7 and version 8
		// steps.
		if(old_version!=new_version)
		{
			if(old_version<5)
				db.execSQL("alter table documentrows add column casetype varchar(20) not null default('Base')");
			if(old_version<6)
			{
				db.execSQL("alter table documentrows add column casesize float not null default(1)");
				db.execSQL("alter table documentrows add column discountpercent float not null default(0)");
			}
			if(old_version<7)
				db.execSQL("alter table documents add column senddate datetime");
			if(old_version<8)
			{
				db.execSQL("alter table products add column infoshort text not null default('')");
				// Uses "if not exists" because the XML import also drops and recreates this table.
				db.execSQL("create table if not exists httprequests (_id integer not null primary key autoincrement, source varchar(20) not null, view varchar(50) not null, url varchar(50) not null)");
			}
		}
	}

	private void addPriceType(String code, String view, int ord)
	{
		ContentValues values = new ContentValues(); // подготовим вставку данных в таблицу
		values.put("code", code);
		values.put("view", view);
		values.put("ord", ord);
		// insertOrThrow raises an SQLException on a constraint failure, such as a duplicate code
		// (the primary key). That aborts the whole import transaction.
		db.insertOrThrow("pricetypes", null, values);
	}
	
	private void addHttpRequest(String source, String view, String url)
	{
		ContentValues values = new ContentValues(); // подготовим вставку данных в таблицу
		values.put("source", source);
		values.put("view", view);
		values.put("url", url);
		db.insertOrThrow("httprequests", null, values);
	}

	private void addTradepoint(String code, String view, String infoShort, String info)
	{
		ContentValues values = new ContentValues(); // подготовим вставку данных в таблицу
		values.put("code", code);
		values.put("view", view);
		// An upper-cased copy of the name in the default locale; tradepointsorder indexes it after
		// import.
		values.put("viewcase", view.toUpperCase(Locale.getDefault()));
		values.put("infoshort", infoShort);
		values.put("info", info);
		db.insertOrThrow("tradepoints", null, values);
	}
	
	private void addTradepointPriceType(String tradepoint, String priceType, int ord)
	{
		ContentValues values = new ContentValues(); // подготовим вставку данных в таблицу
		values.put("tradepoint", tradepoint);
		values.put("pricetype", priceType);
		values.put("ord", ord);
		db.insertOrThrow("tradepointpricetypes", null, values);
	}

	private void addTradepointNomenclatureInfo(String tradepoint, String product, String infoshort)
	{
		ContentValues values = new ContentValues(); // подготовим вставку данных в таблицу
		values.put("tradepoint", tradepoint);
		values.put("product", product);
		values.put("infoshort", infoshort);
		values.put("info", "");
		db.insertOrThrow("tradepointproductinfo", null, values);
	}

	private void addNomenclatureGroup(String code, String view, String parent)
	{
		ContentValues values = new ContentValues(); // подготовим вставку данных в таблицу
		values.put("code", code);
		values.put("parentgroup", parent);
		values.put("view", view);
		values.put("viewcase", view.toUpperCase(Locale.getDefault()));
		db.insertOrThrow("productgroups", null, values);
	}
	
	/**
	 * Each collected price goes into the column named by its dbfield. These columns are the ones
	 * generated when the products table was recreated for the current price types.
	 */
	private void addNomenclatureElement(String code, String view, String group, float available, float casesize, String infoshort, ArrayList<PriceTypeValue> priceValues)
	{
		ContentValues values = new ContentValues(); // подготовим вставку данных в таблицу
		values.put("code", code);
		values.put("productgroup", group);
		values.put("view", view);
		values.put("viewcase", view.toUpperCase(Locale.getDefault()));
		values.put("available", available);
		values.put("casesize", casesize);
		values.put("infoshort", infoshort);
		Iterator<PriceTypeValue> iter = priceValues.iterator();
		while(iter.hasNext())
		{
			PriceTypeValue priceTypeValue = iter.next();
			values.put(priceTypeValue.getDBField(), priceTypeValue.getValue());
		}
		db.insertOrThrow("products", null, values);
	}

	/**
	 * Only the available column changes. A code with no matching product updates zero rows without
	 * error.
	 */
	private void updateNomenclatureElement(String code, float available)
	{
		ContentValues values = new ContentValues();
		values.put("available", available);
		db.update("products", values, "code=?", new String[] { code });
	}
	
	/**
	 * Used for required attributes: a missing one throws an exception naming the attribute, which
	 * aborts the import.
	 */
	private String getAttribute(XmlPullParser xpp, String attribute) throws Exception
	{
		String res = xpp.getAttributeValue(null, attribute);
		if(res==null)
			throw new Exception("Не найден атрибут \""+attribute+"\"");
		return res;
	}

	/**
	 * Used for optional attributes; returns null when the attribute is absent.
	 */
	private String getAttributeSafety(XmlPullParser xpp, String attribute)
	{
		String res = xpp.getAttributeValue(null, attribute);
		return res;
	}

	
	/**
	 * The locals hold the fields of the element currently open, because several rows can only be
	 * written at its end tag, once child elements such as infoshort have been read.
	 */
	private void loadBaseFromFileXML(String path) throws Exception
	{
		String tagFullname = "";
		
		// переменные для справочника типов цен
		int priceTypeOrder = 0;
		
		// переменные для справочника торговых точек
		String tradepointID = "";
		String tradepointView = "";
		String tradepointInfoShort = "";
		String tradepointInfo = "";
		
		// переменные для таблицы цен ТТ
		int tradepointPriceTypeOrder = 0;

		// переменные для информации о товаре в ТТ
		String productID = "";
		String productInfoShort = "";

		// переменные для справочника номенклатуры
		String nomenclatureID = "";
		String nomenclatureView = "";
		String nomenclatureGroup = "";
		float nomenclatureAvailable = 0;
		float nomenclatureCasesize = 0;
		String nomenclatureInfoShort = "";
		
		// переменные для документов
		long documentID = 0;
		int row = 0;
		
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces on, getName returns the local name, which is what the path strings are
		// compared against.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		try
		{
			ArrayList<PriceTypeValue> nomenclaturePriceValues = new ArrayList<PriceTypeValue>();
			HashMap<String, String> priceHash = new HashMap<String, String>();

			xpp.setInput(new InputStreamReader(new FileInputStream(new File(path)),"utf-8"));
			// The loop drives the parser by hand: it handles the current event, then calls
			// xpp.next() at the bottom. Branches that call nextText use continue to skip that
			// call, because nextText already leaves the parser on the END_TAG, which the next
			// iteration then handles so the path is popped.
			while (xpp.getEventType()!=XmlPullParser.END_DOCUMENT)
			{
				switch (xpp.getEventType())
				{
				// начало документа
				case XmlPullParser.START_DOCUMENT:
						// пересоздание таблиц в базе
						db.execSQL("drop table if exists httprequests");
						// START_DOCUMENT comes before any element, so these tables are wiped and
						// recreated on every import. Because this runs inside the caller's
						// transaction, a later failure rolls the wipe back too.
						db.execSQL("create table if not exists httprequests (_id integer not null primary key autoincrement, source varchar(20) not null, view varchar(50) not null, url varchar(50) not null)");

						db.execSQL("drop table if exists tradepointproductinfo");
						db.execSQL("create table if not exists tradepointproductinfo (tradepoint varchar(20) not null, product varchar(20) not null, infoshort text not null, info text not null)");

						db.execSQL("drop table if exists tradepoints");
						db.execSQL("create table if not exists tradepoints (code varchar(20) not null primary key, view varchar(60), viewcase varchar(60), stopshipment boolean default (0), infoshort text not null, info text not null)");

						db.execSQL("drop table if exists tradepointpricetypes");
						db.execSQL("create table if not exists tradepointpricetypes (tradepoint varchar(20) not null, pricetype varchar(20) not null, ord int not null)");
						
						db.execSQL("drop table if exists pricetypes");
						db.execSQL("create table if not exists pricetypes (code varchar(20) not null primary key, view varchar(40) not null, ord int not null)");
						break;
				// начало тэга
				case XmlPullParser.START_TAG:
				{
					String tag = xpp.getName();
					// The path grows by a backslash plus the tag name; for example,
					// <data><prices><price> yields "\data\prices\price". Comparisons ignore case.
					tagFullname = tagFullname + "\\" + tag;
					//---------- Базовые атрибуты ----------
					if("\\data\\prices".equalsIgnoreCase(tagFullname))
					{
						// Restarting the counter numbers price types 0, 1, 2… in file order.
						priceTypeOrder = 0;
					}
					else if("\\data\\prices\\price".equalsIgnoreCase(tagFullname))
					{
						// <price id="0001" view="Оптовая" />
						String id = getAttribute(xpp, "id").trim();
						String view = getAttribute(xpp, "view");
						addPriceType(id, view, priceTypeOrder++);
					}
					else if("\\data\\tradepoints".equalsIgnoreCase(tagFullname))
					{
						// определение наличия HTML текста в информации по ТТ
						boolean isHTML = false;
						String html = getAttributeSafety(xpp, "html");
						if(html!=null)
							isHTML = Boolean.parseBoolean(html);
						// The attribute is optional. When it is absent, or is anything other than
						// "true" (ignoring case), the flag is stored as false.
						SetupActivity.setTradepointHTML(mContext, isHTML);
					}
					else if("\\data\\nomenclature".equalsIgnoreCase(tagFullname))
					{
						// определение наличия HTML текста в информации по товарам
						boolean isHTML = false;
						String html = getAttributeSafety(xpp, "html");
						if(html!=null)
							isHTML = Boolean.parseBoolean(html);
						SetupActivity.setProductHTML(mContext, isHTML);

						// удаление таблицы в базе
						db.execSQL("drop table if exists products");
						db.execSQL("drop index if exists productsorder");
						db.execSQL("drop index if exists productgroupsorder");
						// The products table gets one currency column for each price type already
						// in pricetypes. The prices section must therefore come earlier in the
						// file, or no price columns exist and priceHash stays empty.
						String sql = "create table if not exists products ("+
								"code varchar(20) not null primary key, " +
								"productgroup varchar(20) not null, " +
								"view varchar(60), " +
								"viewcase varchar(60), " +
								"casesize float, " +
								"available float, " +
								"infoshort text not null";
						Iterator<PriceType> iter = DataFactory.getPrices(db).iterator();
						while(iter.hasNext())
						{
							PriceType priceType = iter.next();
							sql += ", "+priceType.getDBField()+" currency default (0)";
							// Maps each price-type id to its column name so later element price
							// tags can find their column.
							priceHash.put(priceType.getId(), priceType.getDBField());
						}
						sql += ");";
						db.execSQL(sql);

						// Product groups are only emptied, not dropped, so their schema stays as
						// onCreate or the upgrades left it.
						db.delete("productgroups", null, null);
					}
					else if("\\data\\httprequests\\httprequest".equalsIgnoreCase(tagFullname))
					{
						String source = getAttribute(xpp, "source");
						String url = getAttribute(xpp, "url");
						String view = getAttribute(xpp, "view");
						// Only these four source values are accepted, ignoring case; any other
						// value aborts the whole import.
						if(!("nomenclature".equalsIgnoreCase(source) || "tradepoints".equalsIgnoreCase(source) || "general".equalsIgnoreCase(source) || "server".equalsIgnoreCase(source)))
							throw new Exception("Неверное значение атрибута source=\""+source+"\"");
						addHttpRequest(source, view, url);
					}
					//---------- Торговые точки ----------
					else if("\\data\\tradepoints\\tradepoint".equalsIgnoreCase(tagFullname))
					{
						// <tradepoint id="2" view="..." stopshipment="0">
						tradepointID = getAttribute(xpp, "id").trim();
						tradepointView = getAttribute(xpp, "view");
						tradepointInfoShort = "";
						tradepointInfo = "";
						// The price order counter restarts for each tradepoint.
						tradepointPriceTypeOrder = 0;
					}
					else if("\\data\\tradepoints\\tradepoint\\infoshort".equalsIgnoreCase(tagFullname))
					{
						// <infoshort>...</infoshort>
						// nextText() уже перешёл к закрывающему тэгу, поэтому next() пропускаем
						tradepointInfoShort = xpp.nextText();
						continue;
					}
					else if("\\data\\tradepoints\\tradepoint\\info".equalsIgnoreCase(tagFullname))
					{
						// <info></info>
						tradepointInfo = xpp.nextText();
						continue;
					}
					//---------- Использование цен на торговых точках ----------
					else if("\\data\\tradepoints\\tradepoint\\prices\\price".equalsIgnoreCase(tagFullname))
					{
						// <price id="0001" />
						String priceTypeID = getAttribute(xpp, "id").trim();
						// Links the price type to the tradepoint whose start tag opened most
						// recently.
						addTradepointPriceType(tradepointID, priceTypeID, tradepointPriceTypeOrder++);
					}
					//---------- Информация по товарам на торговых точках ----------
					else if("\\data\\tradepoints\\tradepoint\\nomenclature\\element".equalsIgnoreCase(tagFullname))
					{
						// The product info row is written at this element's end tag, together with
						// the enclosing tradepointID.
						productID = getAttribute(xpp, "id").trim();
						productInfoShort = "";
					}
					else if("\\data\\tradepoints\\tradepoint\\nomenclature\\element\\infoshort".equalsIgnoreCase(tagFullname))
					{
						// <infoshort></infoshort>
						productInfoShort = xpp.nextText();
						continue;
					}
					//---------- Номенклатура ----------
					else if("\\data\\nomenclature\\group".equalsIgnoreCase(tagFullname))
					{
						// <group id="1" parent="0" view="Основная" />
						String id = getAttribute(xpp, "id").trim();
						String view = getAttribute(xpp, "view");
						String parent = getAttribute(xpp, "parent").trim();
						addNomenclatureGroup(id, view, parent);
					}
					else if("\\data\\nomenclature\\element".equalsIgnoreCase(tagFullname))
					{
						nomenclatureID = getAttribute(xpp, "id").trim();
						nomenclatureView = getAttribute(xpp, "view");
						nomenclatureGroup = getAttribute(xpp, "group").trim();
						// Float.parseFloat throws NumberFormatException on non-numeric text, which
						// is wrapped below and ends the import.
						nomenclatureAvailable = Float.parseFloat(getAttribute(xpp, "available").trim());
						nomenclatureCasesize = Float.parseFloat(getAttribute(xpp, "casesize").trim());
						nomenclatureInfoShort = "";
					}
					else if("\\data\\nomenclature\\element\\infoshort".equalsIgnoreCase(tagFullname))
					{
						// <infoshort></infoshort>
						nomenclatureInfoShort = xpp.nextText();
						continue;
					}
					else if("\\data\\nomenclature\\element\\prices".equalsIgnoreCase(tagFullname))
					{
						// One list is reused for every nomenclature element and emptied here when
						// its prices section starts.
						nomenclaturePriceValues.clear();
					}
					else if("\\data\\nomenclature\\element\\prices\\price".equalsIgnoreCase(tagFullname))
					{
						// <price id="0001" value="0" />
						String dbfield = priceHash.get(getAttribute(xpp, "id").trim());
						float value = Float.parseFloat(getAttribute(xpp, "value").trim());
						nomenclaturePriceValues.add(new PriceTypeValue(dbfield, value));
					}
					//---------- Документы ----------
					else if("\\data\\documents\\document".equalsIgnoreCase(tagFullname))
					{
						// <document kind="..." tradepoint="..." price="..." datetime="..." />
						String documentKindID = getAttribute(xpp, "kind").trim();
						String documentTradepointID = getAttribute(xpp, "tradepoint").trim();
						String priceTypeID = getAttribute(xpp, "price").trim();
						String datetimeStr = getAttribute(xpp, "datetime").trim();
						// saveHead returns 0 when a matching document already exists. The
						// properties and rows that follow are then skipped by the documentID > 0
						// checks.
						documentID = saveHead(documentKindID, datetimeStr, documentTradepointID, priceTypeID);
						// Row numbers restart at 0 for each document.
						row = 0;
					}
					else if("\\data\\documents\\document\\properties\\property".equalsIgnoreCase(tagFullname))
					{
						// <property id="0001" value="0" />
						String propertyID = getAttribute(xpp, "id").trim();
						String propertyValue = getAttribute(xpp, "value").trim();
						saveProperty(documentID, propertyID, propertyValue);
					}
					else if("\\data\\documents\\document\\rows\\row".equalsIgnoreCase(tagFullname))
					{
						// <row product="0001" quantity="0" price="0" casetype="..." casesize="1" />
						String rowProductID = getAttribute(xpp, "product").trim();
						float quantity = Float.parseFloat(getAttribute(xpp, "quantity").trim());
						float price = Float.parseFloat(getAttribute(xpp, "price").trim());
						String casetypeID = getAttribute(xpp, "casetype").trim();
						float casesize = Float.parseFloat(getAttribute(xpp, "casesize").trim());
						// The row counter is passed through saveRow, which returns the next number
						// to use.
						row = saveRow(documentID, row, rowProductID, quantity, price, casetypeID, casesize);
					}
					break;
				}
				// конец тэга
				case XmlPullParser.END_TAG:
				{
					// End-tag handling runs before the path is popped, so these comparisons see
					// the full path of the closing element.
					if("\\data\\tradepoints\\tradepoint".equalsIgnoreCase(tagFullname))
					{
						// закрываем запись на торговой точке
						addTradepoint(tradepointID, tradepointView, tradepointInfoShort, tradepointInfo);
					}
					else if("\\data\\tradepoints".equalsIgnoreCase(tagFullname))
					{
						// Indexes are built after all tradepoints have been inserted.
						db.execSQL("create index if not exists tradepointsorder on tradepoints (viewcase)");
						db.execSQL("create index if not exists tradepointpricetypestradepoint on tradepointpricetypes (tradepoint)");
						db.execSQL("create index if not exists tradepointproductinfoprimary on tradepointproductinfo (tradepoint, product)");
					}
					else if("\\data\\nomenclature".equalsIgnoreCase(tagFullname))
					{
						db.execSQL("create index if not exists productsorder on products (viewcase)");
						db.execSQL("create index if not exists productgroupsorder on productgroups (viewcase)");
					}
					else if("\\data\\nomenclature\\element".equalsIgnoreCase(tagFullname))
					{
						// Writes the element with the prices collected since its prices tag.
						addNomenclatureElement(nomenclatureID, nomenclatureView, nomenclatureGroup, nomenclatureAvailable, nomenclatureCasesize, nomenclatureInfoShort, nomenclaturePriceValues);
					}
					else if("\\data\\tradepoints\\tradepoint\\nomenclature\\element".equalsIgnoreCase(tagFullname))
					{
						addTradepointNomenclatureInfo(tradepointID, productID, productInfoShort);
					}
					//---------- Закрываем тэг ----------
					String tag = xpp.getName();
					// Removes the backslash and the tag name. For example, "\data\prices\price"
					// has length 18, and 18-5-1 = 12 leaves "\data\prices".
					tagFullname = tagFullname.substring(0, tagFullname.length()-tag.length()-1);
					break;
				}
				}
				xpp.next();
			}
		}
		catch(Exception e)
		{
			// Rethrows with the parser's position description appended and the original exception
			// kept as the cause.
			throw new Exception(e.toString() + ", xml:" + xpp.getPositionDescription(), e);
		}		
	}
	
	private long saveHead(String documentKindID, String dateTime, String tradepointID, String priceTypeID)
	{
		long documentID = 0;
		// проверяем, а есть ли уже такой документ?
		Cursor cursor = db.query("documents", null, "kind=? and docdate=? and tradepoint=?", new String[] { documentKindID, dateTime, tradepointID }, null, null, null);
		boolean found = cursor.moveToFirst();
		cursor.close();
		if(!found)
		{
			// если такого документа еще нет то добавляем
			ContentValues cval = new ContentValues();
			cval.put("kind", documentKindID);
			cval.put("docdate", dateTime);
			cval.put("tradepoint", tradepointID);
			cval.put("rows", 0);
			cval.put("summ", 0);
			cval.put("discountsumm", 0);
			// New documents start in the edit state with zero rows and sums, a fresh random guid
			// and an empty centralid.
			cval.put("state", Const.DOCSTATE_EDIT);
			// An empty price attribute leaves pricetype unset.
			if(priceTypeID.length()>0)
				cval.put("pricetype", priceTypeID);
			cval.put("guid", UUID.randomUUID().toString());
			cval.put("centralid", "");
			// SQLiteDatabase.insert returns -1 on failure, so later documentID > 0 checks also
			// skip rows for a failed insert.
			documentID = db.insert("documents", null, cval);
		}
		return documentID;
	}
	
	private void saveProperty(long documentID, String propertyID, String propertyValue)
	{
		// добавляем свойство документа
		if(documentID>0)
		{
			ContentValues cval = new ContentValues();
			cval.put("document", documentID);
			cval.put("property", propertyID);
			cval.put("value", propertyValue);
			db.insert("documentproperties", null, cval);
		}
	}
	
	private int saveRow(long documentID, int row, String productID, float quantity, float price, String casetypeID, float casesize)
	{
		// добавляем строку документа
		if(documentID>0)
		{
			ContentValues cval = new ContentValues();
			cval.put("document", documentID);
			// Post-increment stores the current number and returns the next one; the first row is
			// stored as 0 and 1 is returned.
			cval.put("row", row++);
			cval.put("product", productID);
			cval.put("quantity", quantity);
			cval.put("price", price);
			cval.put("casetype", casetypeID);
			cval.put("casesize", casesize);
			cval.put("discountpercent", 0);
			cval.put("discountsumm", 0);
			// Rounds the sum to two decimals. For example, quantity 3 × price 0.333 = 0.999, ×100
			// = 99.9, rounds to 100, giving 1.0.
			cval.put("summ", Math.round(quantity*price*100)/100f);
			db.insert("documentrows", null, cval);
		}
		else
			row = 0;
		return row;
	}

	/**
	 * Uses the same path-tracking loop, but only reads id and available from nomenclature
	 * elements. There is no START_DOCUMENT branch, so no table is dropped and all other tags only
	 * move the path.
	 */
	private void loadDataExternalBaseFromFileXML(String path) throws Exception
	{
		String tagFullname = "";
		
		// переменные для справочника номенклатуры
		String nomenclatureID = "";
		float nomenclatureAvailable = 0;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		try
		{
			xpp.setInput(new InputStreamReader(new FileInputStream(new File(path)),"utf-8"));
			while (xpp.getEventType()!=XmlPullParser.END_DOCUMENT)
			{
				switch (xpp.getEventType())
				{
				//---------- Начало тэга ----------
				case XmlPullParser.START_TAG:
				{
					String tag = xpp.getName();
					tagFullname = tagFullname + "\\" + tag;
					//---------- Номенклатура ----------
					if("\\data\\nomenclature\\element".equalsIgnoreCase(tagFullname))
					{
						nomenclatureID = getAttribute(xpp, "id").trim();
						nomenclatureAvailable = Float.parseFloat(getAttribute(xpp, "available").trim());
					}
					break;
				}
				//---------- Конец тэга ----------
				case XmlPullParser.END_TAG:
				{
					if("\\data\\nomenclature\\element".equalsIgnoreCase(tagFullname))
					{
						// Runs at the element's end tag, once the id and amount have been read at
						// its start.
						updateNomenclatureElement(nomenclatureID, nomenclatureAvailable);
					}
					//---------- Закрываем тэг ----------
					String tag = xpp.getName();
					tagFullname = tagFullname.substring(0, tagFullname.length()-tag.length()-1);
					break;
				}
				}
				xpp.next();
			}
		}
		catch(Exception e)
		{
			throw new Exception(e.toString() + ", xml:" + xpp.getPositionDescription(), e);
		}		
	}
	
	public void loadFromFileXML(String path) throws Exception
	{
		try
		{
			// The connection goes into the shared field so the private helpers can use it.
			db = open();
			Log.d("loadFromFileXML", "beginTransaction");
			db.beginTransaction();
			
			// загружаем типы документов
			DocumentKinds dks = DocumentKinds.getInstance();
			// Document kinds are read from the same file and saved before the base data, within
			// the same transaction.
			DocumentKindsFactory.loadFromFileXML(dks, path);
			DocumentKindsFactory.saveToDB(dks, db);
			
			loadBaseFromFileXML(path);

			Log.d("loadFromFileXML", "setTransactionSuccessful");
			// Reached only if every step succeeded. If any exception skips it, endTransaction
			// rolls back all changes, including the table drops.
			db.setTransactionSuccessful();
		}
		finally
		{
			Log.d("loadFromFileXML", "endTransaction");
			db.endTransaction();
			// Closes the connection on every path, so db must not be used after this method
			// returns.
			db.close();
		}
	}

	public void loadDataExternalFromFileXML(String path) throws Exception
	{
		try
		{
			db = open();
			Log.d("loadDataExternalFromFileXML", "beginTransaction");
			db.beginTransaction();
			
			// All the quantity updates commit together or not at all.
			loadDataExternalBaseFromFileXML(path);

			Log.d("loadDataExternalFromFileXML", "setTransactionSuccessful");
			db.setTransactionSuccessful();
		}
		finally
		{
			Log.d("loadDataExternalFromFileXML", "endTransaction");
			db.endTransaction();
			db.close();
		}
	}

	public SQLiteDatabase open()
	{
		// The first writable open creates or upgrades the database as needed, calling onCreate or
		// onUpgrade.
		return getWritableDatabase();
	}
	
	public static boolean delete()
	{
	  File file = new File(DATABASE_FILENAME);
	  // Returns File.delete's result, which is false when the file does not exist or cannot be
	  // removed.
	  return file.delete();
	}
	
	/**
	 * Pairs the products column name for a price type with the price to store in it for one
	 * element.
	 */
	private class PriceTypeValue
	{
		private String dbfield;
		private float value;

		public PriceTypeValue(String dbfield, float value)
		{
			this.dbfield = dbfield;
			this.value = value;
		}
		
		public String getDBField()
		{
			return dbfield;
		}
		
		public float getValue()
		{
			return value;
		}
	}
	
}
