/*
 * Checks what DBAgenta.open leaves behind: a new database comes up at version 8 with every table,
 * and a hand-made version 4 file comes up at 8 with the later columns added and given defaults.
 */
package org.elvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.elvovex.db.DBAgenta;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A fresh database gets the schema, an older one the upgrade steps. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private static List<String> columns(SQLiteDatabase db, String table) {
		// Limit 0 returns no rows but still reports the column names, and an unknown table makes
		// rawQuery throw, so a bare call checks that the table exists.
		Cursor c = db.rawQuery("select * from " + table + " limit 0", null);
		List<String> names = Arrays.asList(c.getColumnNames());
		c.close();
		return names;
	}

	@Test
	public void freshDatabaseHasWholeSchema() {
		SQLiteDatabase db = new DBAgenta(RuntimeEnvironment.getApplication()).open();
		// 8 is the schema version both tests expect after open.
		assertEquals(8, db.getVersion());
		for (String table : new String[] { "documents", "documentrows", "documentproperties", "productgroups",
				"tradepoints", "products", "pricetypes", "tradepointpricetypes", "tradepointproductinfo",
				"httprequests", "ducumentkinds", "ducumentkindproperties", "ducumentkindpropertyvalues" })
			columns(db, table);
		assertTrue(columns(db, "documents").containsAll(Arrays.asList("_id", "kind", "docdate", "tradepoint", "rows",
				"summ", "discountsumm", "state", "pricetype", "guid", "centralid", "senddate")));
		// Only kind, tradepoint and guid are given; docdate must get a default timestamp in
		// "yyyy-MM-dd HH:mm:ss" form and state must default to 0.
		db.execSQL("insert into documents (kind, tradepoint, guid) values ('k', 't', 'g')");
		Cursor c = db.rawQuery("select docdate, state from documents", null);
		c.moveToFirst();
		assertTrue(c.getString(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(0, c.getInt(1));
		c.close();
		db.close();
	}

	@Test
	public void version4DatabaseIsUpgraded() {
		Context context = RuntimeEnvironment.getApplication();
		// Writes agenta.sqlite directly, the file the following DBAgenta.open upgrades.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("agenta.sqlite"), null);
		old.execSQL("create table documents (_id integer primary key autoincrement, kind varchar(20), docdate datetime, tradepoint varchar(20), state int)");
		old.execSQL("create table documentrows (document integer, row int, product varchar(20), quantity float, price currency)");
		old.execSQL("create table products (code varchar(20) primary key, view varchar(60))");
		old.execSQL("insert into documentrows values (1, 0, 'p', 2, 3)");
		// Version 4 makes open run only the steps after 4.
		old.setVersion(4);
		old.close();

		SQLiteDatabase db = new DBAgenta(context).open();
		assertEquals(8, db.getVersion());
		assertTrue(columns(db, "documentrows").containsAll(Arrays.asList("casetype", "casesize", "discountpercent")));
		assertTrue(columns(db, "documents").contains("senddate"));
		assertTrue(columns(db, "products").contains("infoshort"));
		columns(db, "httprequests");
		// The row written before the upgrade must receive casetype "Base" and casesize 1 from the
		// added columns.
		Cursor c = db.rawQuery("select casetype, casesize from documentrows", null);
		c.moveToFirst();
		assertEquals("Base", c.getString(0));
		assertEquals(1f, c.getFloat(1), 0);
		c.close();
		db.close();
	}
}
