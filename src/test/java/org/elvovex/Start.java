package org.elvovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.elvovex.activity.DocumentListActivity;
import org.elvovex.activity.TransferActivity;
import org.elvovex.db.DBAgenta;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: starts the servers' stand-ins of stubs/, launches the launcher activity on
 * Robolectric, the host, and prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String base = System.getProperty("basedir");
		Process stubs = Host.startStubs(8765, Host.stub("data"), new File(base, "target/received").getPath());
		try {
			Host.linkDataDir();
			// -Dload=<data package> loads one first, as an exchange would
			if (System.getProperty("load") != null)
				new DBAgenta(Host.context()).loadFromFileXML(new File(base, System.getProperty("load")).getPath());
			DocumentListActivity activity = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
			System.out.println("== " + activity.getTitle());
			print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
			// -Dexchange=<server id> presses Exchange and types that id when asked (SSL off, as
			// the stand-ins speak plain HTTP)
			if (System.getProperty("exchange") != null)
				exchange(activity, System.getProperty("exchange"));
		} finally {
			stubs.destroy();
		}
	}

	private static void exchange(DocumentListActivity activity, String serverID) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.SSL_ON), false).commit();
		activity.findViewById(R.id.btExchange).performClick();
		TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		if (ask != null && ask.isShowing()) {
			System.out.println("== " + shadowOf(ask).getTitle() + ": " + serverID);
			((EditText) shadowOf(ask).getView()).setText(serverID);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		Host.idleUntil(() -> transfer.findViewById(R.id.btClose).getVisibility() == View.VISIBLE);
		System.out.println("== " + transfer.getString(R.string.lb_exchange));
		print(transfer.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
