package org.elvovex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import org.elvovex.R;
import org.elvovex.activity.SetupActivity;
import org.elvovex.db.QueryHelper;

/**
 * Binds trade point rows. The short info is hidden when empty and shown as HTML when the data
 * package says so; the document mark shows only when the point has documents.
 */
public class ClientListAdapter extends SimpleCursorAdapter implements
		SimpleCursorAdapter.ViewBinder {

	private boolean isHTML;

	public ClientListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		isHTML = SetupActivity.isTradepointHTML(context);
		setViewBinder(this);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean result = false;
		switch (view.getId()) {
		case R.id.tvInfo:
			result = true;
			String text = QueryHelper.fieldByNameString(cursor, "infoshort");
			TextView tvInfo = (TextView) view;
			if (text == null || text.length() == 0) {
				tvInfo.setVisibility(View.GONE);
			} else {
				tvInfo.setVisibility(View.VISIBLE);
				tvInfo.setText(isHTML ? Html.fromHtml(text) : text);
			}
			break;
		case R.id.imgClientDoc:
			result = true;
			view.setVisibility(QueryHelper.fieldByNameInt(cursor, "doccount") > 0 ? View.VISIBLE : View.GONE);
			break;
		}
		return result;
	}
}
