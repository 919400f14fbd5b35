/*
 * Drives DocumentHeadActivity with intents shaped like the ones the lists send. A new order is
 * validated field by field and then saved; an existing one loads its properties and hands its rows
 * to ProductListActivity; changing the trade point reprices rows before the save. Property views
 * are found by position, so the tests follow the property order of the sample package. Every save
 * passes through a state dialog whose picked index becomes the stored state.
 */
package org.elvovex;

import static org.elvovex.Host.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Calendar;

import org.elvovex.activity.ClientListActivity;
import org.elvovex.activity.DocumentHeadActivity;
import org.elvovex.activity.ProductListActivity;
import org.elvovex.data.DocumentDate;
import org.elvovex.data.DocumentTable;
import org.elvovex.data.ProductItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The document head form, its save, and changing the trade point. */
@RunWith(RobolectricTestRunner.class)
public class DocumentHeadTest {

	private DocumentHeadActivity head;

	@Before
	public void setUp() throws Exception {
		// The sample already holds documents 1 and 2, so a newly saved document gets _id 3.
		Host.loadSample();
	}

	/**
	 * documentid 0 asks for a new document; any other value is the _id to load.
	 */
	static Intent headIntent(long documentID, String kind, String tradepoint, String view) {
		Intent intent = new Intent(Host.context(), DocumentHeadActivity.class);
		intent.putExtra("documentid", documentID);
		intent.putExtra("documentkindid", kind);
		intent.putExtra("tradepointcode", tradepoint);
		intent.putExtra("tradepointview", view);
		return intent;
	}

	private View field(int index) {
		// the form: price type label and spinner, then a label and a view for each property
		return ((LinearLayout) head.findViewById(R.id.documentHeadMain)).getChildAt(3 + 2 * index);
	}

	private void save(int state) {
		head.findViewById(R.id.btOK).performClick();
		// Idling lets the state dialog appear; item 1 is the "ready to send" state, and the picked
		// index is saved as state.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Подготовлен к отправке", dialog.getItems()[1].toString());
		dialog.clickOnItem(state);
	}

	private void blocked(String message) {
		// Resetting first keeps an earlier dialog from hiding a failure of assertNull; a blocked
		// save shows only a toast.
		ShadowAlertDialog.reset();
		head.findViewById(R.id.btOK).performClick();
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newDocumentIsValidatedAndSaved() {
		head = Robolectric.buildActivity(DocumentHeadActivity.class, headIntent(0, "order", "tp1", "Магазин Ромашка")).setup().get();
		Spinner prices = (Spinner) ((LinearLayout) head.findViewById(R.id.documentHeadMain)).getChildAt(1);
		// Price type views come in tp1's order: opt first, then rozn.
		assertEquals("Оптовая, Розничная", prices.getItemAtPosition(0) + ", " + prices.getItemAtPosition(1));
		assertEquals("Наличные", ((Spinner) field(1)).getSelectedItem().toString());
		// The delivery date defaults to one day ahead (86400000 ms is 24 h) and is compared as
		// DocumentDate text.
		String tomorrow = new DocumentDate(new java.util.Date(System.currentTimeMillis() + 86400000L)).toString();
		assertEquals(tomorrow, ((EditText) field(3)).getText().toString());

		// The first required property is still empty, so saving stops there.
		blocked("Не указано значение \"Комментарий\".");
		((EditText) field(0)).setText("01234567890123456789012345678901234567890123456789");
		// Of 50 typed characters only 40 stay, the length from the package.
		assertEquals(40, ((EditText) field(0)).getText().length());
		((EditText) field(0)).setText("после обеда");
		blocked("Не указано значение \"Вид заявки\".");
		((Spinner) field(2)).setSelection(1);
		((EditText) field(5)).setText("6x");
		// Numeric input refuses "6x" as a whole, leaving the field empty rather than "6".
		assertEquals("", ((EditText) field(5)).getText().toString());
		((EditText) field(5)).setText("60");
		// 60 lies above the 0 to 50 range, and the message prints the bounds as floats.
		blocked("Значение \"Скидка, %\" должно быть в промежутке от 0.0 до 50.0");
		((EditText) field(5)).setText("5");
		// Thirty days ahead passes the current+7 upper bound.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DATE, 30);
		((EditText) field(3)).setText(new DocumentDate(later.getTime()).toString());
		// The expected message builds its bounds the same way the package states them: today and
		// current+7.
		blocked("Значение \"Дата доставки\" должно быть в промежутке от " + new DocumentDate(new java.util.Date())
				+ " до " + DocumentDate.fromInnerString("current+7"));
		field(3).performClick();
		// Clicking the date field opens a picker; choosing tomorrow and pressing OK must write the
		// same text back.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(tomorrow, ((EditText) field(3)).getText().toString());
		((CheckBox) field(4)).setChecked(true);
		prices.setSelection(1);

		// Saving with state 1 must close the form.
		save(1);
		assertTrue(head.isFinishing());
		// A head saved without rows stores 0 rows and a sum of 0.
		assertEquals("order,tp1,rozn,1,0,0", query("select kind, tradepoint, pricetype, state, rows, summ from documents where _id=3"));
		// Values are stored in inner form: the cash code, the date through toInnerString, the
		// checkbox as "true".
		assertEquals("Комментарий,после обеда; ФормаОплаты,cash; ВидЗаявки,Обычная; ДатаДоставки,"
				+ DocumentDate.fromString(tomorrow).toInnerString() + "; Предоплата,true; Скидка,5",
				query("select property, value from documentproperties where document=3"));
	}

	@Test
	public void existingDocumentLoadsAndOpensItsProducts() {
		head = Robolectric.buildActivity(DocumentHeadActivity.class, headIntent(1, "order", "tp1", "Магазин Ромашка")).setup().get();
		assertEquals("до обеда", ((EditText) field(0)).getText().toString());
		assertEquals("Замена брака", ((Spinner) field(2)).getSelectedItem().toString());
		// Opening this order with rows immediately starts the product list with its price type and
		// table.
		Intent products = shadowOf(head).getNextStartedActivity();
		assertEquals(ProductListActivity.class.getName(), products.getComponent().getClassName());
		assertEquals("opt", products.getStringExtra("docpricetype"));
		DocumentTable table = products.getParcelableExtra("documenttable");
		assertEquals(2, table.getRowCount());
		// 20 + 3.38 = 23.38 over the two sample rows.
		assertEquals(23.38f, table.getSum(), 0.001);

		// Back with no change leaves; a change makes it ask to save
		assertTrue(!field(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// A result returned from the product list counts as a change even with the same table, so
		// the next Back asks.
		shadowOf(head).receiveResult(products, Activity.RESULT_OK, new Intent().putExtra("documenttable", table));
		field(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Сохранить документ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void changingTradepointRepricesRows() {
		head = Robolectric.buildActivity(DocumentHeadActivity.class, headIntent(1, "order", "tp1", "Магазин Ромашка")).setup().get();
		// Drops the product list start so the next started intent read is the picker.
		shadowOf(head).getNextStartedActivity();
		head.onOptionsItemSelected(new RoboMenuItem(2));
		Intent pick = shadowOf(head).getNextStartedActivity();
		assertEquals(ClientListActivity.class.getName(), pick.getComponent().getClassName());
		ClientListActivity clients = Robolectric.buildActivity(ClientListActivity.class, pick).setup().get();
		// Position 1 in the name-sorted list is Киоск Лютик, tp2; its result is handed back by
		// hand.
		clients.getListView().performItemClick(clients.getListView().getChildAt(1), 1, 0);
		assertTrue(clients.isFinishing());
		shadowOf(head).receiveResult(pick, shadowOf(clients).getResultCode(), shadowOf(clients).getResultIntent());
		assertEquals("Киоск Лютик", head.getTitle().toString());
		// the repriced row switches between pieces and packs at the new price type's price
		head.findViewById(R.id.btProducts).performClick();
		ProductItem row = ((DocumentTable) shadowOf(head).getNextStartedActivity().getParcelableExtra("documenttable")).get("p1");
		// Case types cycle packs then pieces: 150 is 12.5 times p1's case size of 12.
		row.nextCaseType();
		assertEquals("уп 150.0", row.getCaseTypeView() + " " + row.getPrice());
		row.nextCaseType();
		assertEquals("шт 12.5", row.getCaseTypeView() + " " + row.getPrice());

		save(0);
		// tp2 has only rozn, so rows are repriced: p1 2 × 12.5 = 25, p6 1.5 × 3 = 4.5, 29.5 in
		// all.
		assertEquals("tp2,rozn,0,2,29.5", query("select tradepoint, pricetype, state, rows, summ from documents where _id=1"));
		assertEquals("p1,12.5,25; p6,3,4.5", query("select product, price, summ from documentrows where document=1 order by product"));

		// a kind without a table has no price types to refill
		head = Robolectric.buildActivity(DocumentHeadActivity.class, headIntent(0, "visit", "tp1", "Магазин Ромашка")).setup().get();
		head.onOptionsItemSelected(new RoboMenuItem(2));
		// For a visit the picker result carries only the code and the view.
		shadowOf(head).receiveResult(shadowOf(head).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("tradepointcode", "tp2").putExtra("tradepointview", "Киоск Лютик"));
		save(0);
		// A kind without a table keeps a null price type after the switch.
		assertEquals("visit,tp2,null", query("select kind, tradepoint, pricetype from documents where _id=3"));
	}
}
