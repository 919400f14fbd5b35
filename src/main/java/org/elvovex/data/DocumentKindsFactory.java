/*
 * Converts document kinds, each with an ordered list of typed properties, between three forms: an
 * XML file, three SQLite tables and the in-memory DocumentKinds list. loadFromFileXML and
 * loadFromDB both empty the list and refill it, building one property object per type, and
 * saveToDB writes the list back out. The tables hold kinds, their properties and the values of
 * value-list properties, linked by kind id and property id, with an ord column keeping list order.
 * When the stored default id of a value-list property matches none of its values, both loaders
 * insert the shared empty value first and use it as the default.
 */
package org.elvovex.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;

import org.elvovex.db.QueryHelper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DocumentKindsFactory {

	/**
	 * Replaces the contents of dks with the kinds read from the XML file at path. Elements are
	 * matched by their full path from the root. On any error the list keeps whatever kinds were
	 * read before it.
	 */
	public static void loadFromFileXML(DocumentKinds dks, String path) throws Exception {
		// dk is the kind being filled, and later properties are added to it; this holds because
		// the property path only matches inside a kind element, which was opened first.
		DocumentKind dk = null;
		// State of the value-list property being read, kept across parser events: dpvl collects
		// its values, dpv is the value chosen as default, defdpv the wanted default id, and dpid
		// and dpview are used when its "values" element closes.
		ArrayList<DocumentPropertyValue> dpvl = null;
		DocumentPropertyValue dpv = null;
		String defdpv = "";
		String dpid = "";
		String dpview = "";
		// path of the current element, e.g. "\data\documentkinds\kind"
		String tagFullname = "";
		
		// The list is emptied before the file is opened, so it is empty even if opening fails.
		dks.getItems().clear();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(path));
			xpp.setInput(new InputStreamReader(in, "utf-8"));
			// Each pass handles the current event and then advances with next(); the first event
			// seen is START_DOCUMENT.
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tag = xpp.getName();
					// tagFullname always holds the full path of the open element. For example,
					// inside a kind it holds "\data\documentkinds\kind".
					tagFullname += "\\"+tag;
					// The whole path must match, ignoring case, so a "kind" element at any other
					// depth is ignored.
					if ("\\data\\documentkinds\\kind".equalsIgnoreCase(tagFullname)) {
						String id = xpp.getAttributeValue(null, "id");
						String view = xpp.getAttributeValue(null, "view");
						// parseBoolean gives false for a missing attribute or any text other than
						// "true" in any letter case.
						boolean hastable = Boolean.parseBoolean(xpp.getAttributeValue(null, "hastable"));
						dk = new DocumentKind(id, view, hastable);
						dks.getItems().add(dk);
					}
					else if ("\\data\\documentkinds\\kind\\head\\properties\\property".equalsIgnoreCase(tagFullname)) {
						dpid = xpp.getAttributeValue(null, "id");
						dpview = xpp.getAttributeValue(null, "view");
						String pt = xpp.getAttributeValue(null, "type");
						if ("string".equals(pt)) {
							// A missing or non-numeric length makes parseInt throw, and the outer
							// catch rethrows it with the parser position.
							int length = Integer.parseInt(xpp.getAttributeValue(null, "length"));
							boolean isrequired = Boolean.parseBoolean(xpp.getAttributeValue(null, "isrequired"));
							dk.getProperties().add(new DocumentPropertyString(dpid, dpview, length, isrequired));
						}
						else if ("valuelist".equals(pt)) {
							// the list itself is added when the "values" element closes
							dpvl = new ArrayList<DocumentPropertyValue>();
							// Reset so that a default chosen for an earlier value-list property
							// cannot carry over to this one.
							dpv = null;
							defdpv = xpp.getAttributeValue(null, "default");
						}
						else if ("date".equals(pt)) {
							DocumentDate mindd = DocumentDate.fromInnerString(xpp.getAttributeValue(null, "min"));
							DocumentDate maxdd = DocumentDate.fromInnerString(xpp.getAttributeValue(null, "max"));
							DocumentDate defdd = DocumentDate.fromInnerString(xpp.getAttributeValue(null, "default"));
							dk.getProperties().add(new DocumentPropertyDate(dpid, dpview, mindd, maxdd, defdd));
						}
						else if ("boolean".equals(pt)) {
							boolean defv = Boolean.parseBoolean(xpp.getAttributeValue(null, "default"));
							dk.getProperties().add(new DocumentPropertyBoolean(dpid, dpview, defv));
						}
						else if ("numeric".equals(pt)) {
							int length = Integer.parseInt(xpp.getAttributeValue(null, "length"));
							int precision = Integer.parseInt(xpp.getAttributeValue(null, "precision"));
							// NaN marks a bound that is absent or not a number; both cases end in
							// the empty catch and keep NaN.
							float minvalue = Float.NaN;
							try {
								String s = xpp.getAttributeValue(null, "min");
								if (s == null)
									throw new NumberFormatException("value is null");
								minvalue = Float.parseFloat(s);
							}
							catch (NumberFormatException e) {}
							float maxvalue = Float.NaN;
							try {
								String s = xpp.getAttributeValue(null, "max");
								if (s == null)
									throw new NumberFormatException("value is null");
								maxvalue = Float.parseFloat(s);
							}
							catch (NumberFormatException e) {}
							boolean isrequired = Boolean.parseBoolean(xpp.getAttributeValue(null, "isrequired"));
							dk.getProperties().add(new DocumentPropertyNumeric(dpid, dpview, length, precision, minvalue, maxvalue, isrequired));
						}
						else {
							// Any other type, including a missing type attribute, stops the load
							// with an exception that names the type.
							throw new Exception("Неизвестный тип свойства \""+pt+"\"");
						}
					}
					else if ("\\data\\documentkinds\\kind\\head\\properties\\property\\values\\value".equalsIgnoreCase(tagFullname)) {
						String id = xpp.getAttributeValue(null, "id");
						String view = xpp.getAttributeValue(null, "view");
						DocumentPropertyValue value = new DocumentPropertyValue(id, view);
						// A value whose id equals the default attribute becomes the default, the
						// last one if several match; with no default attribute defdpv is null and
						// nothing matches.
						if (id.equals(defdpv))
							dpv = value;
						dpvl.add(value);
					}
					break;
				case XmlPullParser.END_TAG:
					// This check runs before the path is trimmed below, so tagFullname still ends
					// in "\values" here.
					if ("\\data\\documentkinds\\kind\\head\\properties\\property\\values".equalsIgnoreCase(tagFullname)) {
						// No value matched the default id, so the shared empty value goes to index
						// 0 and becomes the default.
						if (dpv == null) {
							dpv = DocumentPropertyValue.EmptyValue();
							dpvl.add(0, dpv);
						}
						dk.getProperties().add(new DocumentPropertyValueList(dpid, dpview, dpvl, dpv));
					}
					tag = xpp.getName();
					// Removes the closing tag and its backslash: closing "kind" cuts 5 characters
					// from "\data\documentkinds\kind", leaving "\data\documentkinds".
					tagFullname = tagFullname.substring(0, tagFullname.length() - tag.length() - 1);
					break;
				default:
					break;
				}
				xpp.next();
			}
		} catch (Exception e) {
			// Any failure, including a file that cannot be opened, is rethrown with the parser's
			// position text and the original exception as its cause.
			throw new Exception(e.toString() + ", xml:" + xpp.getPositionDescription(), e);
		} finally {
			// The stream is closed on success and on failure alike.
			if (in != null)
				in.close();
		}
	}
	
	/**
	 * Rebuilds dks from the tables written by saveToDB, with kinds and properties each in ord
	 * order and type codes taken from the TYPE constants of the property classes. A ParseException
	 * from a stored date propagates and leaves the kinds read so far in the list.
	 */
	public static void loadFromDB(DocumentKinds dks, SQLiteDatabase db) throws ParseException {
		
		dks.getItems().clear();
		// Each kind row runs its own property query, and each value-list property its own value
		// query, each filtered by id.
		Cursor cd = db.rawQuery("select * from ducumentkinds order by ord", null);
		if (cd.moveToFirst()) {
			do {
				DocumentKind dk;
				String dkid = QueryHelper.fieldByNameString(cd, "id");
				String dkview = QueryHelper.fieldByNameString(cd, "view");
				int dkhastable = QueryHelper.fieldByNameInt(cd, "hastable");
				boolean dkHasTable = dkhastable != 0;
				dk = new DocumentKind(dkid, dkview, dkHasTable);
				dks.getItems().add(dk);
				Cursor cp = db.rawQuery("select * from ducumentkindproperties where documentkindid=? order by ord", new String[] { dkid });
				if (cp.moveToFirst()) {
					do {
						String dpid = QueryHelper.fieldByNameString(cp, "id");
						String dpview = QueryHelper.fieldByNameString(cp, "view");
						int dptype = QueryHelper.fieldByNameInt(cp, "type");
						switch (dptype) {
						case DocumentPropertyString.TYPE:
							int dplength = QueryHelper.fieldByNameInt(cp, "length");
							boolean dpisrequired = QueryHelper.fieldByNameInt(cp, "isrequired") != 0;
							dk.getProperties().add(new DocumentPropertyString(dpid, dpview, dplength, dpisrequired));
							break;
						case DocumentPropertyValueList.TYPE:
							Cursor cv = db.rawQuery("select * from ducumentkindpropertyvalues where documentkindid=? and documentkindpropertyid=? order by ord", new String[] { dkid, dpid });
							// A value-list property with no value rows is not added to the kind at
							// all.
							if (cv.moveToFirst()) {
								ArrayList<DocumentPropertyValue> dpvl = new ArrayList<DocumentPropertyValue>();
								DocumentPropertyValue dpv = null;
								// The default is stored in the property row's defaultvalue column
								// as the id of one of the values.
								String defdpv = QueryHelper.fieldByNameString(cp, "defaultvalue");
								do {
									String id = QueryHelper.fieldByNameString(cv, "id");
									String view = QueryHelper.fieldByNameString(cv, "view");
									DocumentPropertyValue value = new DocumentPropertyValue(id, view);
									if (id.equals(defdpv))
										dpv = value;
									dpvl.add(value);
								} while (cv.moveToNext());
								if (dpv == null) {
									dpv = DocumentPropertyValue.EmptyValue();
									dpvl.add(0, dpv);
								}
								dk.getProperties().add(new DocumentPropertyValueList(dpid, dpview, dpvl, dpv));
							}
							cv.close();
							break;
						case DocumentPropertyDate.TYPE:
							DocumentDate mindd = DocumentDate.fromInnerString(QueryHelper.fieldByNameString(cp, "minvalue"));
							DocumentDate maxdd = DocumentDate.fromInnerString(QueryHelper.fieldByNameString(cp, "maxvalue"));
							DocumentDate defdd = DocumentDate.fromInnerString(QueryHelper.fieldByNameString(cp, "defaultvalue"));
							dk.getProperties().add(new DocumentPropertyDate(dpid, dpview, mindd, maxdd, defdd));
							break;
						case DocumentPropertyBoolean.TYPE:
							// Flags are read as ints, with any nonzero value meaning true.
							boolean defv = QueryHelper.fieldByNameInt(cp, "defaultvalue") != 0;
							dk.getProperties().add(new DocumentPropertyBoolean(dpid, dpview, defv));
							break;
						case DocumentPropertyNumeric.TYPE:
							dplength = QueryHelper.fieldByNameInt(cp, "length");
							int dpprecision = QueryHelper.fieldByNameInt(cp, "precision");
							String minvalue = QueryHelper.fieldByNameString(cp, "minvalue");
							// Stored bounds are Float.toString text; "NaN" parses back to NaN, and
							// an empty or non-numeric string falls into the catch, so both end as
							// NaN.
							float minv = Float.NaN;
							try {
								minv = Float.parseFloat(minvalue);
							}
							catch (NumberFormatException e) {}
							String maxvalue = QueryHelper.fieldByNameString(cp, "maxvalue");
							float maxv = Float.NaN;
							try {
								maxv = Float.parseFloat(maxvalue);
							}
							catch (NumberFormatException e) {}
							dpisrequired = QueryHelper.fieldByNameInt(cp, "isrequired") != 0;
							dk.getProperties().add(new DocumentPropertyNumeric(dpid, dpview, dplength, dpprecision, minv, maxv, dpisrequired));
							break;
						// An unknown type code is logged and its row is skipped; loading goes on
						// with the next property.
						default:
							Log.e("DKP", "Не обрабатываемый код типа свойства "+dptype);
						}
					} while (cp.moveToNext());
				}
				cp.close();
			} while (cd.moveToNext());
		}
		cd.close();
	}

	/**
	 * Drops and recreates the three tables, so everything stored before is lost, then inserts one
	 * row per kind, per property and per listed value. Every column is not null, so each property
	 * row starts with zero, empty or false values and only the fields of its own type are
	 * overwritten.
	 */
	public static void saveToDB(DocumentKinds dks, SQLiteDatabase db) {
		db.execSQL("drop table if exists ducumentkinds");
		db.execSQL("create table if not exists ducumentkinds (id varchar(20) not null primary key, view varchar(60) not null, hastable int not null, ord int not null)");
		db.execSQL("drop table if exists ducumentkindproperties");
		db.execSQL("create table if not exists ducumentkindproperties (documentkindid varchar(20) not null, id varchar(20) not null, view varchar(60) not null, type int not null, length int not null, precision int not null, minvalue varchar(20) not null, maxvalue varchar(20) not null, defaultvalue varchar(20) not null, isrequired int not null, ord int not null)");
		db.execSQL("drop table if exists ducumentkindpropertyvalues");
		db.execSQL("create table if not exists ducumentkindpropertyvalues (documentkindid varchar(20) not null, documentkindpropertyid varchar(20) not null, id varchar(20) not null, view varchar(60) not null, ord int not null)");
		int i, j, k;
		// The three ContentValues are reused for every row; each put replaces the value left by
		// the previous row, which is why every column is set on each pass.
		ContentValues av = new ContentValues();
		ContentValues ap = new ContentValues();
		ContentValues av1 = new ContentValues();
		i = 0;
		for (DocumentKind dk : dks.getItems()) {
			av.put("id", dk.getId());
			av.put("view", dk.getView());
			av.put("hastable", dk.hasTable());
			// i, j and k give the position of a kind, of a property within its kind and of a value
			// within its list, and loadFromDB restores that order with "order by ord".
			av.put("ord", i++);
			db.insertOrThrow("ducumentkinds", null, av);
			j = 0;
			for (DocumentPropertyBase dp : dk.getProperties()) {
				ap.put("documentkindid", dk.getId());
				ap.put("type", dp.getType());
				ap.put("id", dp.getId());
				ap.put("view", dp.getView());
				ap.put("length", 0);
				ap.put("precision", 0);
				ap.put("minvalue", "");
				ap.put("maxvalue", "");
				ap.put("defaultvalue", "");
				ap.put("isrequired", false);
				ap.put("ord", j++);
				// Classes are compared exactly, so a subclass of these types takes the else branch
				// and is saved with only the common columns.
				if (dp.getClass() == DocumentPropertyString.class) {
					ap.put("length", ((DocumentPropertyString)dp).getLength());
					ap.put("isrequired", ((DocumentPropertyString)dp).isRequired());
				}
				else if (dp.getClass() == DocumentPropertyValueList.class) {
					// documentkindid varchar(20) not null, documentkindpropertyid varchar(20) not null, id varchar(20) not null, view varchar(60) not null, ord int not null
					DocumentPropertyValue dpvd = ((DocumentPropertyValueList)dp).getDefaultValue();
					// defaultvalue holds the default value's id, which loadFromDB matches against
					// the value rows.
					if (dpvd != null)
						ap.put("defaultvalue", dpvd.getId());
					k = 0;
					for (DocumentPropertyValue dpv : ((DocumentPropertyValueList)dp).getValues()) {
						// The shared empty value is found by identity and not saved, because both
						// loaders add it again when no value matches the default; k counts only
						// the values that are saved.
						if (dpv != DocumentPropertyValue.EmptyValue()) {
							av1.put("documentkindid", dk.getId());
							av1.put("documentkindpropertyid", dp.getId());
							av1.put("id", dpv.getId());
							av1.put("view", dpv.getView());
							av1.put("ord", k++);
							db.insertOrThrow("ducumentkindpropertyvalues", null, av1);
						}
					}
				}
				else if (dp.getClass() == DocumentPropertyDate.class) {
					// The minimum, maximum and default dates must all be non-null here, since
					// toInnerString is called on each; fromInnerString reads the text back on
					// load.
					ap.put("minvalue", ((DocumentPropertyDate)dp).getMinValue().toInnerString());
					ap.put("maxvalue", ((DocumentPropertyDate)dp).getMaxValue().toInnerString());
					ap.put("defaultvalue", ((DocumentPropertyDate)dp).getDefaultValue().toInnerString());
				}
				else if (dp.getClass() == DocumentPropertyBoolean.class) {
					ap.put("defaultvalue", ((DocumentPropertyBoolean)dp).getDefaultValue());
				}
				else if (dp.getClass() == DocumentPropertyNumeric.class) {
					ap.put("length", ((DocumentPropertyNumeric)dp).getLength());
					ap.put("precision", ((DocumentPropertyNumeric)dp).getPrecision());
					// A NaN bound is written as the text "NaN", which loadFromDB parses back to
					// NaN.
					ap.put("minvalue", Float.toString(((DocumentPropertyNumeric)dp).getMinValue()));
					ap.put("maxvalue", Float.toString(((DocumentPropertyNumeric)dp).getMaxValue()));
					ap.put("isrequired", ((DocumentPropertyNumeric)dp).isRequired());
				}
				else {
					// An unrecognised class is only logged; its row is still inserted below with
					// the common columns.
					Log.e("DKP", "Не обрабатываемый класс "+dp.getClass().getCanonicalName());
				}
				db.insertOrThrow("ducumentkindproperties", null, ap);
			}
		}
	}
}
