/*
 * Reads price types from SQLite into PriceType lists, either every type ordered by pricetypes.ord
 * or only those linked to one tradepoint in that tradepoint's order. Each PriceType gets a column
 * name made of "pr" plus the type's ord, e.g. ord 2 gives "pr2". The cursor is closed after
 * reading.
 */
package org.elvovex.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.elvovex.db.QueryHelper;

public class DataFactory {
	
	public static ArrayList<PriceType> getPrices(SQLiteDatabase db){
		ArrayList<PriceType> result = new ArrayList<PriceType>();
		String query = "select pt.code as code, pt.view as view, pt.ord as ord from pricetypes as pt order by pt.ord";
		Cursor cur = db.rawQuery(query, null);
		// moveToFirst is false when there are no rows, giving an empty list.
		if (cur.moveToFirst()){
			do{
				String id = QueryHelper.fieldByNameString(cur, "code");
				String view = QueryHelper.fieldByNameString(cur, "view");
				String dbfield = "pr" + QueryHelper.fieldByNameString(cur, "ord");
				result.add(new PriceType(id, view, dbfield));
			}while (cur.moveToNext());
		}	
		cur.close();
		return result;
	}

	public static ArrayList<PriceType> getPricesByTradepoint(SQLiteDatabase db, String tradepoint){
		ArrayList<PriceType> result = new ArrayList<PriceType>();		
		String query = "select pt.code as pricecode, pt.view as view, pt.ord as priceord from tradepointpricetypes as cpt" +
				" inner join pricetypes as pt on cpt.pricetype = pt.code where cpt.tradepoint = ?" +
				" order by cpt.ord";
		Cursor cur = db.rawQuery(query, new String[]{String.valueOf(tradepoint)});
		if (cur.moveToFirst()){
			do{
				String id = QueryHelper.fieldByNameString(cur, "pricecode");
				String view = QueryHelper.fieldByNameString(cur, "view");
				String dbfield = "pr" + QueryHelper.fieldByNameString(cur, "priceord");
				result.add(new PriceType(id, view, dbfield));
			}while (cur.moveToNext());
		}	
		cur.close();	
		return result;
	}
	
}
