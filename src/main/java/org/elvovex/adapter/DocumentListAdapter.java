/*
 * Binds rows of a document cursor to list-item views, with the adapter acting as its own view
 * binder so that setViewValue handles two view ids and leaves every other mapped view to the
 * default SimpleCursorAdapter binding. The currency, date and time formats are read once from
 * SetupActivity in the constructor and reused for each row. Kind names and sums come from the
 * DocumentKinds singleton, so it must be filled before rows are bound.
 */
package org.elvovex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.elvovex.R;
import org.elvovex.activity.SetupActivity;
import org.elvovex.data.DocumentKind;
import org.elvovex.data.DocumentKinds;
import org.elvovex.db.QueryHelper;
import org.elvovex.utils.Const;

public class DocumentListAdapter extends SimpleCursorAdapter implements
		SimpleCursorAdapter.ViewBinder {

	public DocumentListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		cf = SetupActivity.getCurrencyFormat(context, true);
		df = SetupActivity.getDateFormat(context);
		tf = SetupActivity.getTimeFormat(context);
		// Registering itself makes setViewValue run first for each mapped view; returning false
		// hands the view back to the default binding.
		setViewBinder(this);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		int viewId = view.getId();
		boolean result = false;
		switch(viewId){
			case R.id.tvTradepoint:
				result = true;
				// The text is read from the "tradepointview" column by name, not from columnIndex.
				String tradepointView = QueryHelper.fieldByNameString(cursor, "tradepointview");
				TextView tvTradepoint = (TextView)view;
				tvTradepoint.setText(tradepointView);
				break;
			case R.id.tvDocumentInfo:
				result = true;
				StringBuffer sbInfo = new StringBuffer();
				String dkID = QueryHelper.fieldByNameString(cursor, "kind");
				DocumentKind dk = DocumentKinds.getInstance().getItem(dkID);
				String ddate;
				try{
					// docdate is expected as yyyy-MM-dd, e.g. "2020-03-05" is reformatted with the
					// user's date format; any other text falls to the catch and is shown
					// unchanged.
					Date date = FORMAT_DATE_ISO_8601.parse(QueryHelper.fieldByNameString(cursor, "docdate"));
					ddate = df.format(date);
				}catch(ParseException e){
					ddate = QueryHelper.fieldByNameString(cursor, "docdate");
				}
				
				// When the kind id is not in the catalogue, no kind name is written and the text
				// starts with the number.
				if (dk != null){
					String dkCustom = QueryHelper.fieldByNameString(cursor, "dockind");
					// A non-empty custom name in "dockind" takes precedence over the catalogue
					// name.
					if (dkCustom.length() > 0){
						sbInfo.append(dkCustom);
					}else{
						sbInfo.append(dk.getView());
					}						
				}
				sbInfo.append("  №").append(QueryHelper.fieldByNameInt(cursor, "_id"));
				sbInfo.append(" от ").append(ddate);
				// Only kinds that have a table show a sum.
				if ((dk != null) && (dk.hasTable())){
					double summ = QueryHelper.fieldByNameFloat(cursor, "summ");
					sbInfo.append(" (").append(cf.format(summ)).append(")");			
				}
				// The send line is optional: a missing or unparsable senddate throws inside this
				// block and the line is left out.
				try{
					String sendDate = QueryHelper.fieldByNameString(cursor, "senddate");
					Date date = SQLITE_DATETIME.parse(sendDate);					
					String snddate = df.format(date);
					String sndtime = tf.format(date);
					sbInfo.append("\nОтправлен ").append(snddate).append(" ").append(sndtime);
				}catch(Exception ex){}
				TextView tvDocumentInfo = (TextView)view;
				tvDocumentInfo.setText(sbInfo.toString());
				int state = QueryHelper.fieldByNameInt(cursor, "state");
				int color;
				// Colour follows the state: editing red, prepared for sending yellow, sent green,
				// any other value grey.
				switch(state){
					case Const.DOCSTATE_EDIT:
						color = Color.parseColor("#BB0000");
						break;
					case Const.DOCSTATE_PREPARE_SEND:
						color = Color.parseColor("#BBBB00");
						break;
					case Const.DOCSTATE_SEND:
						color = Color.parseColor("#00BB00");
						break;
					default:
						color = Color.parseColor("#BBBBBB");
						break;
				}
				tvDocumentInfo.setTextColor(color);
				break;
		}
		return result;
	}
	
	private DecimalFormat cf;
	private DateFormat df;
	private DateFormat tf;
	
	public static final DateFormat FORMAT_DATE_ISO_8601 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public static final DateFormat SQLITE_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
}
