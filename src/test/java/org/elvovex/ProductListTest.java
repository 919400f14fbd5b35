/*
 * Opens ProductListActivity for a document with trade point tp1 and price type opt, on top of the
 * sample data. With an empty table it starts the group chooser at once, and the tests feed its
 * result back by hand. Together the tests check group browsing and picking, quantity changes by
 * tap and keypad, the stock report link, the table returned on OK, remembered filters, search
 * modes and order mode. Filter results show up after a background pass, so type() polls the main
 * looper until the rows match.
 */
package org.elvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.elvovex.activity.InputQtyActivity;
import org.elvovex.activity.ProductGroupsListActivity;
import org.elvovex.activity.ProductListActivity;
import org.elvovex.activity.SetupActivity;
import org.elvovex.data.DocumentTable;
import org.elvovex.data.ProductItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Picking products, browsing the groups. */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

	/**
	 * Set anew by every open call; the helpers below read it.
	 */
	private ProductListActivity activity;
	/**
	 * The activity's list; rows, cell, type and tap work on it.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.loadSample();
		// The sid "abc" shows up in the stock report link.
		SetupActivity.setSID(Host.context(), "abc");
	}

	/**
	 * Returns the controller so a test can destroy this instance before opening another.
	 */
	private ActivityController<ProductListActivity> open(DocumentTable table) {
		Intent intent = new Intent(Host.context(), ProductListActivity.class);
		intent.putExtra("documentid", 0L);
		intent.putExtra("tradepointcode", "tp1");
		intent.putExtra("tradepointview", "Магазин Ромашка");
		intent.putExtra("documenttable", table);
		intent.putExtra("docpricetype", "opt");
		ActivityController<ProductListActivity> controller = Robolectric.buildActivity(ProductListActivity.class, intent).setup();
		activity = controller.get();
		list = activity.getListView();
		return controller;
	}

	/**
	 * Column 2 of each cursor row holds the product name, and names are joined with "; ".
	 */
	private String rows() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			sb.append(i > 0 ? "; " : "").append(((Cursor) list.getItemAtPosition(i)).getString(2));
		return sb.toString();
	}

	private String cell(int position, int id) {
		// Builds a fresh row view from the adapter, so rows that are not laid out can be read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private String total() {
		return ((TextView) activity.findViewById(R.id.tvDocTotal)).getText().toString();
	}

	private void type(String text, String expected) throws Exception {
		// Filtering runs in the background, so the rows are polled until they match; the final
		// assert makes a timeout fail.
		list.setFilterText(text);
		Host.idleUntil(() -> rows().equals(expected));
		assertEquals(expected, rows());
	}

	/** Taps a row on its name, or at its right edge. */
	private void tap(int position, boolean rightEdge) {
		long now = SystemClock.uptimeMillis();
		// An ACTION_DOWN at x = 5 or x = width - 5 comes before the click, so the activity knows
		// where the row was touched.
		MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rightEdge ? list.getWidth() - 5 : 5, 5, 0);
		list.dispatchTouchEvent(touch);
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	/** The group chooser that the product list opened: picks Напитки \\ Соки there. */
	private Intent chooseJuices(Intent groups) {
		assertEquals(ProductGroupsListActivity.class.getName(), groups.getComponent().getClassName());
		ProductGroupsListActivity chooser = Robolectric.buildActivity(ProductGroupsListActivity.class, groups).setup().get();
		ListView tree = chooser.getListView();
		tree.performItemClick(tree.getChildAt(0), 0, 0);
		tree.performItemClick(tree.getChildAt(1), 1, 0);
		assertTrue(chooser.isFinishing());
		return shadowOf(chooser).getResultIntent();
	}

	@Test
	public void newOrderPicksProductsFromAGroup() throws Exception {
		open(new DocumentTable());
		Intent groups = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(groups, Activity.RESULT_OK, chooseJuices(groups));
		assertEquals("Напитки \\ Соки", ((TextView) activity.findViewById(R.id.tvPoductGroup)).getText().toString());
		assertEquals("Сок томатный; Сок яблочный", rows());
		// tvDocPrevQty shows "0/2" for the second juice row.
		assertEquals("0/2", cell(1, R.id.tvDocPrevQty));
		assertEquals("акция", cell(1, R.id.tvInfo));

		tap(1, true);
		tap(1, true);
		// Two taps at the right edge add 1 each, so quantity 2 at price 10 gives 20.00.
		assertEquals("20.00 р", total());
		assertEquals("2", cell(1, R.id.tvDocQty));

		tap(0, false);
		Intent qty = shadowOf(activity).getNextStartedActivity();
		assertEquals(InputQtyActivity.class.getName(), qty.getComponent().getClassName());
		assertEquals("Сок томатный", qty.getStringExtra("productview"));
		ProductItem item = qty.getParcelableExtra("productitem");
		// Returns the keypad's own extras with quantity 3. The total goes from 20 to 53, so that
		// row adds 33, or 11 each.
		item.quantity = 3;
		shadowOf(activity).receiveResult(qty, Activity.RESULT_OK, new Intent().putExtras(qty.getExtras()));
		assertEquals("53.00 р", total());

		list.showContextMenuForChild(list.getChildAt(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The first context menu item opens a report link built from the sid, the trade point and
		// the row's product code.
		assertEquals("http://127.0.0.1:8765/report/stock?sid=abc&tradepoint=tp1&product=p1",
				shadowOf(activity).getNextStartedActivity().getDataString());

		activity.findViewById(R.id.btOK).performClick();
		DocumentTable table = shadowOf(activity).getResultIntent().getParcelableExtra("documenttable");
		assertEquals(2, table.getRowCount());
		// OK returns only the rows with a quantity: two rows worth 53.
		assertEquals(53f, table.getSum(), 0.001);

		activity.onOptionsItemSelected(new RoboMenuItem(5));
		// Menu item 5 asks for confirmation, and confirming clears the quantities so the total
		// reads zero.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("0.00 р", total());
	}

	@Test
	public void filtersAreRememberedAndSearchModes() throws Exception {
		ActivityController<ProductListActivity> controller = open(new DocumentTable());
		// An empty product code with the view "Вся продукция" means all groups, so all six
		// products are listed.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("productcode", "").putExtra("productview", "Вся продукция"));
		assertEquals(6, list.getCount());
		assertEquals("молочный", cell(5, R.id.tvInfo));
		// Menu item 1 drops Сок томатный from the list; item 2 then also drops Вода питьевая.
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("Вода минеральная; Вода питьевая; Карамель; Сок яблочный; Шоколад", rows());
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals("Вода минеральная; Карамель; Сок яблочный; Шоколад", rows());
		// The first instance is destroyed so the next open shows the filters read back from saved
		// state.
		controller.pause().stop().destroy();

		open(new DocumentTable());
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("productcode", "").putExtra("productview", ""));
		// An empty code and view from the chooser still leave both filters on, so they were
		// remembered.
		assertEquals("Вода минеральная; Карамель; Сок яблочный; Шоколад", rows());
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		// Both filters are turned off again, so the searches below see all products.
		activity.onOptionsItemSelected(new RoboMenuItem(1));

		activity.findViewById(R.id.btSearch).performClick();
		// The name search ignores case: "сок" matches both juices.
		type("сок", "Сок томатный; Сок яблочный");
		activity.onOptionsItemSelected(new RoboMenuItem(3));
		// Menu item 3 searches the info text, and only the apple juice has "акция".
		type("акция", "Сок яблочный");
		activity.onOptionsItemSelected(new RoboMenuItem(4));
		// Under menu item 4, "молоч" leaves the five rows whose info is not "молочный", so Шоколад
		// is left out.
		type("молоч", "Вода минеральная; Вода питьевая; Карамель; Сок томатный; Сок яблочный");
	}

	@Test
	public void existingOrderOpensInOrderMode() {
		DocumentTable table = new DocumentTable();
		table.put("p5", new ProductItem(1, 20, ProductItem.CaseTypes.Base, 20, 0));
		// A table that already has rows opens in order mode, listing only the ordered product; the
		// total shows after the looper runs.
		open(table);
		assertEquals("Шоколад", rows());
		ShadowLooper.idleMainLooper();
		assertEquals("20.00 р", total());
		// Switching order mode off shows all six products.
		activity.findViewById(R.id.tbOrder).performClick();
		assertEquals(6, list.getCount());
	}

	@Test
	public void groupTreeMoves() {
		open(new DocumentTable());
		Intent groups = shadowOf(activity).getNextStartedActivity();
		ProductGroupsListActivity chooser = Robolectric.buildActivity(ProductGroupsListActivity.class, groups).setup().get();
		ListView tree = chooser.getListView();
		TextView current = (TextView) chooser.findViewById(R.id.tvCurrentGroup);
		// The top level has two entries; the first one opens Напитки, which also has two.
		assertEquals(2, tree.getCount());
		tree.performItemClick(tree.getChildAt(0), 0, 0);
		assertEquals("Напитки", current.getText().toString());
		assertEquals(2, tree.getCount());
		chooser.findViewById(R.id.btUp).performClick();
		assertEquals("", current.getText().toString());
		// Up at the top level stays at the top with its two entries.
		chooser.findViewById(R.id.btUp).performClick();
		assertEquals(2, tree.getCount());
		tree.performItemClick(tree.getChildAt(0), 0, 0);
		chooser.findViewById(R.id.btHome).performClick();
		assertEquals("", current.getText().toString());
		// This button returns an empty code and the view "Вся продукция", the same choice the
		// filter test feeds in.
		chooser.findViewById(R.id.btNoGroups).performClick();
		assertEquals("", shadowOf(chooser).getResultIntent().getStringExtra("productcode"));
		assertEquals("Вся продукция", shadowOf(chooser).getResultIntent().getStringExtra("productview"));

		// reopened on a leaf, the chooser stands on its parent's level
		groups.putExtra("productgroupcode", "g11");
		chooser = Robolectric.buildActivity(ProductGroupsListActivity.class, groups).setup().get();
		assertEquals("Напитки", ((TextView) chooser.findViewById(R.id.tvCurrentGroup)).getText().toString());
	}
}
