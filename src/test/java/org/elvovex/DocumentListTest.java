/*
 * Drives DocumentListActivity over the sample package plus two documents inserted for today,
 * checking list order, counters and colors, the text filter, purging by history days, each
 * long-press action and the reports dialog. The sample holds documents 1 and 2, so the inserted
 * ones get _id 3 and 4, which the queries name.
 */
package org.elvovex;

import static org.elvovex.Host.execSQL;
import static org.elvovex.Host.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.elvovex.activity.DocumentHeadActivity;
import org.elvovex.activity.DocumentListActivity;
import org.elvovex.activity.SetupActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The document list, its long-press actions and the reports. */
@RunWith(RobolectricTestRunner.class)
public class DocumentListTest {

	private DocumentListActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.loadSample();
		// today: one sent visit, one order in editing
		execSQL("insert into documents (kind, tradepoint, docdate, summ, state, guid, senddate) values ('visit', 'tp3', datetime('now', '-1 minute'), 5, 2, 'g3', '2026-12-03 12:00:00')");
		// docdate is omitted so the column default stamps the current time.
		execSQL("insert into documents (kind, tradepoint, summ, state, guid) values ('order', 'tp1', 10, 0, 'g4')");
	}

	private void open() {
		activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
		list = activity.getListView();
	}

	private TextView row(int position, int id) {
		// Builds a fresh row view from the adapter, so it also works for positions not laid out,
		// unlike getChildAt.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsDocumentsNewestFirstWithCountersAndFilter() throws Exception {
		open();
		// "1 / 2" and "5.00 / 15.00" fit the sent visit (sum 5) against both inserted documents (5
		// + 10).
		assertEquals("1 / 2", text(R.id.tvCount));
		assertEquals("5.00 / 15.00", text(R.id.tvSum));
		// Four rows, newest first: documents 4 and 3, then sample documents 2 and 1.
		assertEquals(4, list.getCount());
		assertEquals("Магазин Ромашка", row(0, R.id.tvTradepoint).getText().toString());
		assertTrue(row(0, R.id.tvDocumentInfo).getText().toString().startsWith("Заявка  №4 от "));
		assertTrue(row(0, R.id.tvDocumentInfo).getText().toString().contains("(10"));
		// The order in editing is drawn red and the sent visit green.
		assertEquals(Color.parseColor("#BB0000"), row(0, R.id.tvDocumentInfo).getCurrentTextColor());
		String visit = row(1, R.id.tvDocumentInfo).getText().toString();
		// A visit shows no sum in parentheses but gets a send line.
		assertTrue(visit, visit.startsWith("Визит  №3 от ") && !visit.contains("(") && visit.contains("\nОтправлен "));
		assertEquals(Color.parseColor("#00BB00"), row(1, R.id.tvDocumentInfo).getCurrentTextColor());
		// Document 1 shows its ВидЗаявки value in place of the kind name.
		assertTrue(row(3, R.id.tvDocumentInfo).getText().toString().startsWith("Замена брака  №1 от "));

		// The filter matches trade point names, leaving tp1's documents 4 and 1.
		list.setFilterText("ромаш");
		Host.idleUntil(() -> list.getCount() == 2);
		assertEquals(2, list.getCount());
		assertEquals("Магазин Ромашка", row(1, R.id.tvTradepoint).getText().toString());
	}

	@Test
	public void sentDocumentsOlderThanHistoryDaysArePurged() {
		// Three extra rows: sent 40 days ago, queued 40 days ago, sent 10 days ago.
		execSQL("insert into documents (kind, tradepoint, docdate, state, guid) values ('order', 'tp1', datetime('now', '-40 days'), 2, 'old-sent')");
		execSQL("insert into documents (kind, tradepoint, docdate, state, guid) values ('order', 'tp1', datetime('now', '-40 days'), 1, 'old-queued')");
		execSQL("insert into documents (kind, tradepoint, docdate, state, guid) values ('order', 'tp1', datetime('now', '-10 days'), 2, 'new-sent')");
		open();
		// 4 + 3 = 7 while no history limit is set.
		assertEquals(7, list.getCount());
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString(activity.getString(R.string.HISTORY_DAYS), "30").commit();
		// A new start with a 30 day limit removes only sent documents older than that; the old
		// queued one stays.
		Robolectric.buildActivity(DocumentListActivity.class).setup();
		// _id > 2 leaves the sample documents out of the check.
		assertEquals("g3; g4; new-sent; old-queued", query("select guid from documents where _id > 2 order by guid"));
	}

	/** Long-presses a row and picks the menu item with the given title. */
	private void longPress(int position, String item) {
		list.showContextMenuForChild(list.getChildAt(position));
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Items are found by title, so the test does not depend on menu order.
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i).toString().equals(item)) {
				menu.clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError(item + " is not in the menu " + menu.getAdapter().getItem(0));
	}

	@Test
	public void longPressActions() {
		open();
		// Document 4 goes from editing to ready (1) and back to 0; sent document 3 can be queued
		// again.
		longPress(0, "Подготовить к отправке");
		assertEquals("1", query("select state from documents where _id=4"));
		longPress(0, "Вернуть в редактирование");
		assertEquals("0", query("select state from documents where _id=4"));
		longPress(1, "Отправить повторно");
		assertEquals("1", query("select state from documents where _id=3"));

		// Row 2 is sample document 2 of tp2; a copy opens as new (0) with it as the base.
		longPress(2, "Копировать");
		Intent copy = shadowOf(activity).getNextStartedActivity();
		assertEquals(DocumentHeadActivity.class.getName(), copy.getComponent().getClassName());
		assertEquals(0L, copy.getExtras().get("documentid"));
		assertEquals(2L, copy.getLongExtra("basedocumentid", 0));
		assertEquals("tp2", copy.getStringExtra("tradepointcode"));

		longPress(2, "Редактировать");
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(2L, edit.getLongExtra("documentid", 0));
		assertEquals("order", edit.getStringExtra("documentkindid"));

		longPress(2, "Удалить");
		// Delete only asks at first: the count stays 4 until the positive button.
		assertEquals("4", query("select count(*) from documents"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", query("select _id from documents where _id=2"));
		// After the delete the list requeries and shows three rows.
		assertEquals(3, list.getCount());
	}

	@Test
	public void reportOpensInBrowserWithSid() {
		// With a sid set, the reports button is visible.
		SetupActivity.setSID(Host.context(), "abc");
		open();
		View reports = activity.findViewById(R.id.btReports);
		assertEquals(View.VISIBLE, reports.getVisibility());
		reports.performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The report dialog is backed by a cursor whose column 2 holds the title.
		assertEquals("Продажи за месяц", ((Cursor) dialog.getAdapter().getItem(0)).getString(2));
		dialog.clickOnItem(0);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser link is the report path with the sid appended.
		assertEquals("http://127.0.0.1:8765/report/sales?sid=abc", browser.getDataString());
	}
}
