package org.elvovex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Binds product group rows: the group name only.
 */
public class ProductGroupsListAdapter extends SimpleCursorAdapter {

	public ProductGroupsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}
}
