/*
 * Walks a new order from the launcher through the client, document head, product, group and
 * quantity screens. Each screen is built from the intent its predecessor started, and results are
 * passed back by hand with back(). The test then checks the saved document and row in the
 * database, and a newly built launcher's count, sum and row text.
 */
package org.elvovex;

import static org.elvovex.Host.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.elvovex.activity.ClientListActivity;
import org.elvovex.activity.DocumentHeadActivity;
import org.elvovex.activity.DocumentListActivity;
import org.elvovex.activity.InputQtyActivity;
import org.elvovex.activity.ProductGroupsListActivity;
import org.elvovex.activity.ProductListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A new order made from the launcher shows on the document list with its sum. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {

	/**
	 * Takes the next activity started by from, checks its class and builds it with that intent;
	 * the target's extras then match what the app really sent.
	 */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * getChildAt counts only the children laid out, so position must be a visible row.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	/** Hands an activity's result back to the one that started it. */
	private static void back(Activity from, Activity to) {
		// A result is passed on only after the screen has finished.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	@Test
	public void newOrderFromTheLauncher() throws Exception {
		Host.loadSample();
		DocumentListActivity launcher = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
		launcher.findViewById(R.id.btNewDocument).performClick();
		ClientListActivity clients = next(launcher, ClientListActivity.class);
		click(clients.getListView(), 0);
		// Choosing the client opens a list dialog; its first item leads to the document head
		// titled Гастроном.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		DocumentHeadActivity head = next(clients, DocumentHeadActivity.class);
		assertEquals("Гастроном", head.getTitle().toString());

		head.findViewById(R.id.btProducts).performClick();
		ProductListActivity products = next(head, ProductListActivity.class);
		// The product list opens the group chooser as soon as it starts.
		ProductGroupsListActivity groups = next(products, ProductGroupsListActivity.class);
		click(groups.getListView(), 0);
		// The first click enters the first top-level group; the second picks its first entry,
		// which finishes the chooser, as back checks.
		click(groups.getListView(), 0);
		back(groups, products);
		assertEquals(2, products.getListView().getCount());
		click(products.getListView(), 0);
		InputQtyActivity qty = next(products, InputQtyActivity.class);
		// Typing 3 gives quantity 3; with price 5 the row sum is 15, as the database checks below
		// show.
		qty.findViewById(R.id.btQty3).performClick();
		qty.findViewById(R.id.bOK).performClick();
		back(qty, products);
		products.findViewById(R.id.btOK).performClick();
		back(products, head);

		// The head's fields are reached by child position, index 3 being a text field and index 7
		// a spinner, so reordering the layout breaks these lines.
		LinearLayout form = (LinearLayout) head.findViewById(R.id.documentHeadMain);
		((EditText) form.getChildAt(3)).setText("утром");
		((Spinner) form.getChildAt(7)).setSelection(1);
		head.findViewById(R.id.btOK).performClick();
		// The second item of the OK dialog saves the document with state 1 and closes the head.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(head.isFinishing());
		// The new document gets id 3, after the two in the sample, and holds 1 row whose sum is 3
		// × 5 = 15.
		assertEquals("tp3,opt,1,1,15", query("select tradepoint, pricetype, state, rows, summ from documents where _id=3"));
		assertEquals("p3,3,5,15", query("select product, quantity, price, summ from documentrows where document=3"));

		launcher = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
		// A fresh launcher reads the saved document: the totals show 0 on the left and the new
		// order's 1 and 15.00 on the right.
		assertEquals("0 / 1", ((TextView) launcher.findViewById(R.id.tvCount)).getText().toString());
		assertEquals("0.00 / 15.00", ((TextView) launcher.findViewById(R.id.tvSum)).getText().toString());
		ListView list = launcher.getListView();
		String info = ((TextView) list.getChildAt(0).findViewById(R.id.tvDocumentInfo)).getText().toString();
		assertTrue(info, info.startsWith("Обычная заявка  №3 от ") && info.endsWith("(15.00 р)"));
	}
}
