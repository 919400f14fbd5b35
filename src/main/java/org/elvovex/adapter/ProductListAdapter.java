/*
 * Binds product rows to list-item views, laying the quantities and prices already entered in a
 * DocumentTable over the catalogue values in the cursor. For each bound view the row's casesize
 * and code are read and the product is looked up by code in the table; a null lookup means the
 * product is not in the document yet. For such products useCase, set through setUseCase, decides
 * whether cursor figures are shown per case or per unit, while products in the table follow their
 * own case type.
 */
package org.elvovex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.elvovex.R;
import org.elvovex.activity.SetupActivity;
import org.elvovex.data.DocumentTable;
import org.elvovex.data.ProductItem;
import org.elvovex.db.QueryHelper;

public class ProductListAdapter extends SimpleCursorAdapter implements
		SimpleCursorAdapter.ViewBinder {

	private DocumentTable documentTable;
	private boolean useCase;
	private DecimalFormat nf;
	private DecimalFormat cf;
	private boolean isHTML;
	
	public ProductListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, DocumentTable documentTable) {
		super(context, layout, c, from, to);
		setViewBinder(this);
		this.documentTable = documentTable;
		nf = SetupActivity.getNumericFormat(context);
		cf = SetupActivity.getCurrencyFormat(context, false);		
		isHTML = SetupActivity.isProductHTML(context);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		int viewId = view.getId();
		float caseSize = QueryHelper.fieldByNameFloat(cursor, "casesize");
		String productCode = QueryHelper.fieldByNameString(cursor, "code");
		ProductItem pdi = documentTable.get(productCode);
		boolean result = false;
		switch (viewId) {
		case R.id.tvInfo:
			result = true;
			String text = QueryHelper.fieldByNameString(cursor, "infoshort");
			TextView tvInfo = (TextView) view;
			// An empty infoshort hides the view with GONE so it takes no space; VISIBLE is set
			// again otherwise because list rows are reused.
			if (text.length() == 0){
				tvInfo.setVisibility(View.GONE);
			}else{
				tvInfo.setVisibility(View.VISIBLE);
				if (isHTML){
					tvInfo.setText(Html.fromHtml(text));	
				}else{
					tvInfo.setText(text);
				}				
			}
			break;
		case R.id.tvDocAvilable:
			result = true;
			float available;		
			// In case mode stock is divided by case size, e.g. 24 with casesize 6 shows 4; zero or
			// less shows blank.
			if (pdi == null) {
				if (useCase) {
					available = cursor.getFloat(columnIndex) / caseSize;
				} else {
					available = cursor.getFloat(columnIndex);
				}
			}else{
				if (pdi.getCaseType() == ProductItem.CaseTypes.Pack){
					available = cursor.getFloat(columnIndex) / caseSize;
				}else{
					available = cursor.getFloat(columnIndex);
				}	
			}
			if (available > 0) {
				((TextView) view).setText(nf.format(available));
			} else {
				((TextView) view).setText("");
			}
			break;
		case R.id.tvDocPrice:
			result = true;
			float price;
		
			// Price goes the other way: multiplied by case size in case mode, e.g. 10.5 × 6 = 63,
			// while a product already in the document shows its stored price instead of the cursor
			// column.
			if (pdi == null) {
				if (useCase) {
					price = cursor.getFloat(columnIndex) * caseSize;
				} else {
					price = cursor.getFloat(columnIndex);
				}
			} else {
				price = pdi.getPrice();
			}
			if (price > 0) {
				((TextView) view).setText(cf.format(price));
			} else {
				((TextView) view).setText("");
			}
			break;
		case R.id.tvDocCasesize:
			result = true;
			// A case size of 1 means single units, so it is left blank.
			if (caseSize != 1) {
				((TextView) view).setText(nf.format(caseSize));
			} else {
				((TextView) view).setText("");
			}
			break;
		case R.id.tvDocQty:
			result = true;
			float quantity1 = pdi == null ? 0 : pdi.quantity;
			if (quantity1 > 0) {
				((TextView) view).setText(nf.format(quantity1));
			} else {
				((TextView) view).setText("");
			}
			break;
		case R.id.tvDocPack:
			result = true;
			float quantity2 = pdi == null ? 0 : pdi.quantity;
			// The label is shown only for a positive quantity, which also ensures pdi is non-null
			// before getCaseTypeView is called.
			if (quantity2 > 0) {
				((TextView) view).setText(pdi.getCaseTypeView());
			} else {
				((TextView) view).setText("");
			}
			break;
		}
		return result;
	}	
	
	/**
	 * Takes effect the next time views are bound; the adapter does not refresh itself.
	 */
	public void setUseCase(boolean useCase){
		this.useCase = useCase;
	}	
}
