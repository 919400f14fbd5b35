package org.elvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.elvovex.activity.DocumentListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens on a fresh database. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTitleCountersAndButtons() {
		DocumentListActivity activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
		assertEquals("Агента v1.0.1", activity.getTitle().toString());
		assertEquals("0 / 0", ((TextView) activity.findViewById(R.id.tvCount)).getText().toString());
		assertEquals("0.00 / 0.00", ((TextView) activity.findViewById(R.id.tvSum)).getText().toString());
		assertEquals(0, activity.getListAdapter().getCount());
		for (int id : new int[] { R.id.btNewDocument, R.id.btExchange, R.id.btSearch })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertTrue(((Button) activity.findViewById(R.id.btReports)).getVisibility() == View.GONE);
	}
}
