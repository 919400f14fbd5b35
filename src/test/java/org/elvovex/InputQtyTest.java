/*
 * Opens the quantity keypad for one product with an item of quantity 2, price 10, base case, case
 * size 12 and no discount. It presses its buttons to check the text entered, the pack switch with
 * its repricing, and the results returned on OK and on Cancel.
 */
package org.elvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.elvovex.activity.InputQtyActivity;
import org.elvovex.data.ProductItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Entering a quantity on the keypad. */
@RunWith(RobolectricTestRunner.class)
public class InputQtyTest {

	private InputQtyActivity activity;

	@Before
	public void setUp() {
		Intent intent = new Intent(Host.context(), InputQtyActivity.class);
		intent.putExtra("productcode", "p1");
		intent.putExtra("productview", "Сок яблочный");
		// The arguments are quantity, price, case type, case size and discount percent, the order
		// used by ProductItemTest.
		intent.putExtra("productitem", new ProductItem(2, 10, ProductItem.CaseTypes.Base, 12, 0));
		activity = Robolectric.buildActivity(InputQtyActivity.class, intent).setup().get();
	}

	/**
	 * Clicks the views in the given order, as taps on the keypad.
	 */
	private void press(int... ids) {
		for (int id : ids)
			activity.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void keypadEntersQuantityAndPackReprices() {
		assertEquals("Сок яблочный", text(R.id.tvQtyGoodsInfo));
		assertEquals("2", text(R.id.eQty));
		// Clear, then 0, point and 5, gives "0.5".
		press(R.id.btQtyC, R.id.btQty0, R.id.btQtyPoint, R.id.btQty5);
		assertEquals("0.5", text(R.id.eQty));
		// Once the text holds a point, the point key is disabled.
		assertFalse(activity.findViewById(R.id.btQtyPoint).isEnabled());
		// The two backspaces remove "5" and ".", leaving "0"; digits added after that keep the
		// leading zero, so the text becomes "01.25".
		press(R.id.btBackspace, R.id.btBackspace, R.id.btQty1, R.id.btQtyPoint, R.id.btQty2, R.id.btQty5);
		assertEquals("01.25", text(R.id.eQty));
		// The pack toggle switches the case type; the price of the returned item becomes 10 × 12 =
		// 120.
		press(R.id.etPack);
		assertEquals("уп", text(R.id.etPack));
		press(R.id.bOK);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("p1", result.getStringExtra("productcode"));
		ProductItem item = result.getParcelableExtra("productitem");
		assertEquals(ProductItem.CaseTypes.Pack, item.getCaseType());
		assertEquals(120f, item.getPrice(), 0);
		// The leading zero does not change the parsed quantity of 1.25.
		assertEquals(1.25f, item.quantity, 0);
	}

	@Test
	public void cancelReturnsNothing() {
		// Cancel after a digit returns RESULT_CANCELED and no intent, so the typed 7 is dropped.
		press(R.id.btQty7, R.id.bCancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(shadowOf(activity).getResultIntent());
	}
}
