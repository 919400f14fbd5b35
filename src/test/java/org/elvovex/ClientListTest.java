/*
 * Reaches the trade point picker the way the app does. setUp loads the sample package, sets a
 * session id, presses New document on the document list and builds ClientListActivity from the
 * intent that click started. The tests then check rows against the sample data, the search with
 * its two modes, the long-press report link and info dialog, and how a click becomes either a kind
 * dialog or a direct start of the head screen.
 */
package org.elvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.elvovex.activity.ClientListActivity;
import org.elvovex.activity.DocumentHeadActivity;
import org.elvovex.activity.DocumentListActivity;
import org.elvovex.activity.SetupActivity;
import org.elvovex.data.DocumentKind;
import org.elvovex.data.DocumentKinds;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Choosing a trade point and a kind for a new document. */
@RunWith(RobolectricTestRunner.class)
public class ClientListTest {

	private ClientListActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.loadSample();
		// This sid reappears as the sid parameter of the report link checked later.
		SetupActivity.setSID(Host.context(), "abc");
		DocumentListActivity launcher = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
		launcher.findViewById(R.id.btNewDocument).performClick();
		// Building from the started intent gives the picker the same extras a real press sends.
		activity = Robolectric.buildActivity(ClientListActivity.class, shadowOf(launcher).getNextStartedActivity())
				.setup().get();
		list = activity.getListView();
	}

	private String name(int position) {
		// Reads laid-out child views, so position is a child index among the rows on screen.
		return ((TextView) list.getChildAt(position).findViewById(R.id.tvClient)).getText().toString();
	}

	/** Types into the list and waits for the filtered rows. */
	private void type(String text, String first) throws Exception {
		list.setFilterText(text);
		// Filtering completes off the main thread, so this polls until exactly one row remains and
		// column 2 of that row holds the expected name; idling afterwards lets the list redraw
		// before name(0) reads it.
		Host.idleUntil(() -> list.getCount() == 1 && first.equals(((Cursor) list.getItemAtPosition(0)).getString(2)));
		ShadowLooper.idleMainLooper();
		assertEquals(first, name(0));
	}

	@Test
	public void tradepointsWithSearchLinksAndKindChoice() throws Exception {
		// The three sample points sorted by name; the first has short info, the second has none,
		// so its info view is GONE.
		assertEquals(3, list.getCount());
		assertEquals("Гастроном", name(0));
		assertEquals("рынок", ((TextView) list.getChildAt(0).findViewById(R.id.tvInfo)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tvInfo).getVisibility());

		activity.findViewById(R.id.btSearch).performClick();
		type("лют", "Киоск Лютик");
		// After option 2, "Ленина" finds Магазин Ромашка, whose short info (not name) holds that
		// street.
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		type("Ленина", "Магазин Ромашка");

		list.showContextMenuForChild(list.getChildAt(0));
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Долги точки", menu.getAdapter().getItem(0).toString());
		assertEquals("Информация", menu.getAdapter().getItem(1).toString());
		menu.clickOnItem(0);
		// The link joins the debts report path, full=1, the sid from setUp and the pressed point's
		// code tp1.
		assertEquals("http://127.0.0.1:8765/report/debts?full=1&sid=abc&tradepoint=tp1",
				shadowOf(activity).getNextStartedActivity().getDataString());
		list.showContextMenuForChild(list.getChildAt(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		View info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Директор: Иванова", ((TextView) info.findViewById(R.id.tvInfo)).getText().toString());

		// The sample has two kinds, so the click opens a choice; item 1 is the visit kind.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowAlertDialog kinds = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Визит", kinds.getAdapter().getItem(1).toString());
		kinds.clickOnItem(1);
		Intent head = shadowOf(activity).getNextStartedActivity();
		assertEquals(DocumentHeadActivity.class.getName(), head.getComponent().getClassName());
		assertEquals("visit", head.getStringExtra("documentkindid"));
		assertEquals("tp1", head.getStringExtra("tradepointcode"));
		assertEquals("Магазин Ромашка", head.getStringExtra("tradepointview"));
		// A documentid of 0 marks a new document for the head screen.
		assertEquals(0L, head.getLongExtra("documentid", -1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void kindCountDecidesTheFlow() {
		// The kinds live in a shared singleton, so clearing it changes what the click sees without
		// touching the database.
		DocumentKinds.getInstance().getItems().clear();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("Не найдено ни одного вида документа", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With exactly one kind the click skips the dialog and starts the head screen with that
		// kind.
		DocumentKinds.getInstance().getItems().add(new DocumentKind("visit", "Визит", false));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("visit", shadowOf(activity).getNextStartedActivity().getStringExtra("documentkindid"));
	}
}
