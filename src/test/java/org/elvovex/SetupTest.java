package org.elvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import java.io.File;

import org.elvovex.activity.DocumentListActivity;
import org.elvovex.activity.SetupActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the setting rules. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	private Context context;
	private DocumentListActivity launcher;
	private SetupActivity setup;

	@Before
	public void setUp() throws Exception {
		Host.linkDataDir();
		context = Host.context();
		launcher = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
	}

	private void open() {
		launcher.onOptionsItemSelected(new RoboMenuItem(6));
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
	}

	@SuppressWarnings("deprecation")
	private Preference preference(int key) {
		return setup.findPreference(setup.getString(key));
	}

	@SuppressWarnings("deprecation")
	private void click(int key) {
		preference(key).performClick(setup.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}

	private void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsScreen() {
		open();
		assertEquals("<Нет регистрации>", preference(R.string.REGISTRATION_NAME).getTitle());
		assertFalse(preference(R.string.REGISTRATION_NAME).isEnabled());

		SetupActivity.setCID(context, "cid");
		SetupActivity.setRegistrationName(context, "Агент 1");
		open();
		assertEquals("Агент 1", preference(R.string.REGISTRATION_NAME).getTitle());
		click(R.string.REGISTRATION_NAME);
		yes();
		assertEquals("Регистрация удалена.", ShadowToast.getTextOfLatestToast());
		assertEquals("<Нет регистрации>", preference(R.string.REGISTRATION_NAME).getTitle());
		assertFalse(SetupActivity.isRegistered(context));

		PreferenceScreen root = (PreferenceScreen) preference(R.string.SETUP_ROOT);
		click(R.string.SETUP_ROOT);
		assertSame(root, setup.getPreferenceScreen());
		((EditTextPreference) preference(R.string.HISTORY_DAYS)).setText("30");
		((CheckBoxPreference) preference(R.string.SSL_ON)).setChecked(false);
		((CheckBoxPreference) preference(R.string.GPSLOCATION)).setChecked(true);
		((EditTextPreference) preference(R.string.GPSACCURACY)).setText("50");
		assertEquals(30, SetupActivity.getHistoryDays(context));
		assertFalse(SetupActivity.getSSLON(context));
		assertTrue(SetupActivity.getIsGPSLocation(context));
		assertEquals(50, SetupActivity.getGPSAccuracy(context));

		assertTrue(new File(context.getDatabasePath("agenta.sqlite").getPath()).exists());
		click(R.string.DATABASE_DELETE);
		yes();
		assertEquals("База данных удалена.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(context.getDatabasePath("agenta.sqlite").getPath()).exists());
		click(R.string.DATABASE_DELETE);
		yes();
		assertEquals("Ошибка при удалении базы данных.", ShadowToast.getTextOfLatestToast());

		open();
		((CheckBoxPreference) preference(R.string.SCREEN_PORTRAIT)).setChecked(false);
		((CheckBoxPreference) preference(R.string.SCREEN_MENU)).setChecked(true);
		assertFalse(SetupActivity.getScreenPortrait(context));
		assertTrue(SetupActivity.getScreenMenu(context));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void adminPasswordGate() {
		context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit()
				.putString(context.getString(R.string.ADMIN_PASSWORD), "Secret").commit();
		open();
		PreferenceScreen main = setup.getPreferenceScreen();
		click(R.string.SETUP_ROOT);
		assertSame(main, setup.getPreferenceScreen());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("wrong");
		yes();
		assertSame(main, setup.getPreferenceScreen());
		click(R.string.SETUP_ROOT);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("sECRET");
		yes();
		assertNotSame(main, setup.getPreferenceScreen());
	}

	@Test
	public void registrationClearKeepsWhatItShould() {
		SetupActivity.setMID(context, "m");
		SetupActivity.setSID(context, "s");
		SetupActivity.setCID(context, "c");
		SetupActivity.setDataServer(context, "http://x/data");
		SetupActivity.setDataGettedID(context, "g");
		SetupActivity.setDataUpdatedID(context, "u");
		SetupActivity.setDataExternalGettedID(context, "eg");
		SetupActivity.setDataExternalUpdatedID(context, "eu");
		SetupActivity.setClientVersion(context, "2.3.00");
		SetupActivity.registrationClear(context);
		assertEquals("|||||||", SetupActivity.getMID(context) + "|" + SetupActivity.getSID(context) + "|"
				+ SetupActivity.getCID(context) + "|" + SetupActivity.getDataServer(context) + "|"
				+ SetupActivity.getRegistrationName(context) + "|" + SetupActivity.getConnectLastUpdate(context) + "|"
				+ SetupActivity.getDataGettedID(context) + "|" + SetupActivity.getDataUpdatedID(context));
		assertEquals("eg,eu", SetupActivity.getDataExternalGettedID(context) + "," + SetupActivity.getDataExternalUpdatedID(context));
		assertEquals("2.3", SetupActivity.getClientVersionView(context));
		SetupActivity.setClientVersion(context, "2.3.04");
		assertEquals("2.3.04", SetupActivity.getClientVersionView(context));
	}

	@Test
	public void serversSwitchSchemeWithSSL() {
		SetupActivity.setDataServer(context, "http://Host/Data");
		assertEquals("https://Host/Data", SetupActivity.getDataServer(context));
		assertEquals("https://127.0.0.1:8765/licence", SetupActivity.getLicenceServer(context));
		context.getSharedPreferences(context.getPackageName() + "_preferences", 0).edit()
				.putBoolean(context.getString(R.string.SSL_ON), false).commit();
		SetupActivity.setDataServer(context, "HTTPS://host/data");
		assertEquals("http://host/data", SetupActivity.getDataServer(context));
		assertEquals("http://127.0.0.1:8765/licence", SetupActivity.getLicenceServer(context));
	}
}
