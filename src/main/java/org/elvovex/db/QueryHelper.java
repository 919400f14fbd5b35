package org.elvovex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a select on one table from named filters that can be added, replaced and removed.
 */
public class QueryHelper {

	private String table;
	private String[] columns;
	private String orderBy;
	private Map<String, String> filters = new LinkedHashMap<String, String>();

	/**
	 * columns may be null for all columns.
	 */
	public QueryHelper(String table, String[] columns, String orderBy) {
		this.table = table;
		this.columns = columns;
		this.orderBy = orderBy;
	}

	/**
	 * Adds the filter under name, replacing one of the same name. The text is formatted only when
	 * arguments are given, so a LIKE pattern with '%' passes as it is.
	 */
	public void appendFilter(String name, int type, String format, Object... args) {
		filters.put(name, args.length > 0 ? String.format(format, args) : format);
	}

	public void removeFilter(String name) {
		filters.remove(name);
	}

	/**
	 * The filters joined with "and", or null when there are none.
	 */
	public String getFilter() {
		if (filters.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (String filter : filters.values()) {
			if (sb.length() > 0)
				sb.append(" and ");
			sb.append(filter);
		}
		return sb.toString();
	}

	public Cursor createCursor(SQLiteDatabase db) {
		return db.query(table, columns, getFilter(), null, null, null, orderBy);
	}

	public Cursor createCursor(SQLiteDatabase db, String sql, String[] args) {
		return db.rawQuery(sql, args);
	}

	public static String fieldByNameString(Cursor cursor, String name) {
		return cursor.getString(cursor.getColumnIndexOrThrow(name));
	}

	public static int fieldByNameInt(Cursor cursor, String name) {
		return cursor.getInt(cursor.getColumnIndexOrThrow(name));
	}

	public static long fieldByNameLong(Cursor cursor, String name) {
		return cursor.getLong(cursor.getColumnIndexOrThrow(name));
	}

	public static float fieldByNameFloat(Cursor cursor, String name) {
		return cursor.getFloat(cursor.getColumnIndexOrThrow(name));
	}
}
