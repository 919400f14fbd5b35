/*
 * Checks the arithmetic of ProductItem and the totals of DocumentTable as plain JUnit, with no
 * Android runtime. It covers pack and base prices, discounts and two-decimal rounding.
 */
package org.elvovex;

import static org.junit.Assert.assertEquals;

import org.elvovex.data.DocumentTable;
import org.elvovex.data.ProductItem;
import org.junit.Test;

/** The sums an order rests on: pack and base prices, rounding and discount. */
public class ProductItemTest {

	@Test
	public void packBaseRepricingSumsAndDiscount() {
		ProductItem item = new ProductItem(3, 10, ProductItem.CaseTypes.Base, 12, 5);
		// Switching to pack multiplies the price by the case size, 10 × 12 = 120; the sum is 3 ×
		// 120 = 360, 5% off is 18, which leaves 342.
		item.nextCaseType();
		assertEquals(120f, item.getPrice(), 0);
		assertEquals(12f, item.getCaseSize(), 0);
		assertEquals(360f, item.getWithoutDiscountSum(), 0);
		assertEquals(18f, item.getDiscountSum(), 0);
		assertEquals(342f, item.getSum(), 0);
		// A second switch goes back to base and the price of 10.
		item.nextCaseType();
		assertEquals(10f, item.getPrice(), 0);

		ProductItem odd = new ProductItem(1, 123.45f, ProductItem.CaseTypes.Base, 1, 5);
		// 5% of 123.45 is 6.1725, rounded to 6.17, and 123.45 - 6.17 = 117.28.
		assertEquals(6.17f, odd.getDiscountSum(), 0.0001);
		assertEquals(117.28f, odd.getSum(), 0.0001);
		assertEquals(10.46f, new ProductItem(1, 10.456f, ProductItem.CaseTypes.Base, 1, 0).getPrice(), 0.0001);

		DocumentTable table = new DocumentTable();
		table.put("a", item);
		table.put("b", odd);
		// Item is back in base case by now: 3 × 10 = 30, less 5% gives 28.5.
		assertEquals(28.5f + 117.28f, table.getSum(), 0.001);
		// Putting a zero-quantity item under key b leaves one counted row.
		table.put("b", new ProductItem(0, 1, ProductItem.CaseTypes.Base, 1, 0));
		assertEquals(1, table.getRowCount());
	}
}
