/*
 * Runs the exchange screen against two server processes started once per class: the one on port
 * 8765 serves the sample data package, the one on 8766 serves a package with a malformed price,
 * and both write what they receive into one shared temporary folder. Before each test the data
 * directory is linked, the sample is loaded, SSL is turned off and document 1 gets state 1. The
 * first test goes through the launcher and the server id prompt and expects the licence refusal to
 * end the exchange before any data server is contacted. The other tests set the ids directly, let
 * the licence check fail, and then call single steps of the activity's private ExchangeTask by
 * reflection.
 */
package org.elvovex;

import static org.elvovex.Host.execSQL;
import static org.elvovex.Host.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.elvovex.activity.DocumentListActivity;
import org.elvovex.activity.SetupActivity;
import org.elvovex.activity.TransferActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The exchange, from the start and behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {

	/**
	 * Server process for the sample package on port 8765, used by every test that reaches a data
	 * server.
	 */
	private static Process stubs;
	/**
	 * Server process on port 8766 whose package fails to load, used only by the error test.
	 */
	private static Process brokenStubs;
	/**
	 * Shared by both server processes and not emptied between tests; the export test reads
	 * "<guid>.xml" from it, and the first test expects it to be empty.
	 */
	private static File received;
	/**
	 * Activity under test, read by log and waitForClose.
	 */
	private TransferActivity transfer;
	/**
	 * Set only by behindTheLicence, so configuration changes can be driven on the same activity.
	 */
	private ActivityController<TransferActivity> controller;

	@BeforeClass
	public static void startStubs() throws Exception {
		// Created once and kept for the whole class so files sent in any test stay visible.
		received = Files.createTempDirectory("received").toFile();
		stubs = Host.startStubs(8765, Host.stub("data"), received.getPath());
		// The broken package holds a single price element with only an id, so its load ends in an
		// error.
		File broken = Files.createTempDirectory("broken").toFile();
		Files.write(new File(broken, "data.xml").toPath(), "<data><prices><price id='x'/></prices></data>".getBytes());
		// Both processes take the same received folder, so exports to either one land in one
		// place.
		brokenStubs = Host.startStubs(8766, broken.getPath(), received.getPath());
	}

	@AfterClass
	public static void stopStubs() {
		// Without these calls the server processes would keep their ports bound after the run.
		stubs.destroy();
		brokenStubs.destroy();
	}

	@Before
	public void setUp() throws Exception {
		// Lets the data/data/org.elvovex path reach the application's data directory.
		Host.linkDataDir();
		Host.loadSample();
		Context context = Host.context();
		// the stand-ins speak plain HTTP: SSL off, as a user can set it
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.SSL_ON), false).commit();
		// Marks document 1 with state 1, the state that exportData sends; the export test then
		// sees it change to 2, and the failure tests see it stay 1.
		execSQL("update documents set state=1 where _id=1");
	}

	/**
	 * Whole text of the transfer log view; assertions match on substrings or on its ending.
	 */
	private String log() {
		return ((TextView) transfer.findViewById(R.id.tvTransferLog)).getText().toString();
	}

	/**
	 * The exchange runs on a background thread, so the main looper is pumped until the close
	 * button shows; the assert makes a timeout fail instead of passing silently.
	 */
	private void waitForClose() throws Exception {
		Host.idleUntil(() -> transfer.findViewById(R.id.btClose).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, transfer.findViewById(R.id.btClose).getVisibility());
	}

	@Test
	public void exchangeFromTheStartIsRefusedByTheLicenceServer() throws Exception {
		// Starts from the launcher, as a user does, so the real intent sent to TransferActivity is
		// the one used.
		DocumentListActivity launcher = Robolectric.buildActivity(DocumentListActivity.class).setup().get();
		launcher.findViewById(R.id.btExchange).performClick();
		transfer = Robolectric.buildActivity(TransferActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		// Without a server id, the transfer screen asks for one in a dialog before it contacts
		// anything.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Не найден серверный идентификатор", shadowOf(ask).getTitle().toString());
		((EditText) shadowOf(ask).getView()).setText("0A1B2C3D-0000-1111-2222-333344445555");
		// Confirming the id starts registration; idling the looper lets the dialog's work run.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		waitForClose();
		// The id is stored in lower case, whatever case was typed.
		assertEquals("0a1b2c3d-0000-1111-2222-333344445555", SetupActivity.getSID(transfer));
		assertTrue(log(), log().contains("Сервер лицензий: http://127.0.0.1:8765/licence\nРегистрация... \nОшибка: ERR_LICENCE_NOT_FOUND"
				+ "\nОписание ошибки: Лицензия не найдена"));
		// No data server line means the licence error ended the exchange before any data step.
		assertTrue(!log().contains("Сервер данных"));
		assertEquals("1", query("select state from documents where _id=1"));
		assertEquals(0, received.list().length);
	}

	/** Runs one step of the exchange as ExchangeTask does behind the licence. */
	private void step(String name) throws Exception {
		// ExchangeTask is a non-static inner class, so its constructor takes the outer
		// TransferActivity as its only parameter.
		Class<?> task = Class.forName(TransferActivity.class.getName() + "$ExchangeTask");
		Constructor<?> constructor = task.getDeclaredConstructor(TransferActivity.class);
		constructor.setAccessible(true);
		// A fresh task is built for each step, so steps share nothing but the activity, the
		// preferences and the database.
		Object exchange = constructor.newInstance(transfer);
		Method method = task.getDeclaredMethod(name);
		method.setAccessible(true);
		// The step runs on the test thread; idling the main looper afterwards lets the UI updates
		// it posted reach the log.
		method.invoke(exchange);
		ShadowLooper.idleMainLooper();
	}

	private void behindTheLicence(String dataServer) throws Exception {
		// With the ids and data server already set, the activity skips the prompt and goes
		// straight to the licence check.
		SetupActivity.setCID(Host.context(), "cid");
		SetupActivity.setSID(Host.context(), "sid");
		SetupActivity.setMID(Host.context(), "mid");
		SetupActivity.setDataServer(Host.context(), dataServer);
		controller = Robolectric.buildActivity(TransferActivity.class).setup();
		transfer = controller.get();
		waitForClose();
		// The log must end on the licence error, which shows that no export or import ran on its
		// own; each test then calls the steps it needs.
		assertTrue(log(), log().endsWith("Проверка лицензии... \nОшибка: ERR_LICENCE_NOT_FOUND\nОписание ошибки: Лицензия не найдена: сервер лицензий здесь не доступен"));
	}

	@Test
	public void documentsGoOutAndPackagesComeIn() throws Exception {
		// Port 8765 serves the good sample package.
		behindTheLicence("http://127.0.0.1:8765/data");
		// turning the screen or coming back to it keeps the finished exchange and its database
		String before = log();
		Configuration landscape = new Configuration(transfer.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A rotation followed by pause, stop, restart and resume must not restart or clear the
		// finished exchange.
		controller.configurationChange(landscape).pause().stop().restart().resume();
		// The same instance shows that the activity was not recreated by the configuration change.
		assertTrue(transfer == controller.get());
		assertEquals(View.VISIBLE, transfer.findViewById(R.id.btClose).getVisibility());
		assertEquals(before, log());
		step("exportData");
		// The seconds of the document time are always 00, and the line names document 1 and its
		// trade point.
		assertTrue(log(), log().matches("(?s).*Отправка документа №1 2026-12-0[12] \\d\\d:\\d\\d:00 \\(Магазин Ромашка\\)\\.\\.\\. отправлен.*"));
		String guid = query("select guid from documents where _id=1");
		// A successful send moves state from 1 to 2 and fills senddate with a full timestamp.
		assertTrue(query("select state, senddate from documents where _id=1").matches("2,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		String sent = new String(Files.readAllBytes(new File(received, guid + ".xml").toPath()), "utf-8");
		// The header carries the sid set in behindTheLicence, together with the trade point and
		// price type from the sample.
		assertTrue(sent, sent.contains("<document number=\"1\" kind=\"order\" guid=\"" + guid + "\" sid=\"sid\" tradepoint=\"tp1\" pricetype=\"opt\""));
		// The quantity and case size use three decimals and the price uses two.
		assertTrue(sent, sent.contains("<row product=\"p1\" quantity=\"2.000\" casetype=\"Base\" casesize=\"12.000\" price=\"10.00\""));

		// With the products emptied, a count of 6 after import can only come from the downloaded
		// package.
		execSQL("delete from products");
		step("importData");
		assertTrue(log(), log().contains("Получение данных... успешно\nРаспаковка данных... успешно\nЗагрузка новых данных... завершено"));
		assertEquals("6", query("select count(*) from products"));
		// A successful load records a 40-character id for the loaded data.
		assertTrue(SetupActivity.getDataUpdatedID(transfer).length() == 40);

		step("importDataExternal");
		assertTrue(log(), log().contains("Внешний сервер данных: http://127.0.0.1:8765/external"));
		// The external source sets available to 7 for product p1.
		assertEquals("7", query("select available from products where code='p1'"));

		// The same package fetched again counts as nothing new, so nothing is reloaded.
		step("importData");
		assertTrue(log(), log().endsWith("Получение данных... новых данных нет"));
	}

	@Test
	public void errorAnswerKeepsDocumentAndFailedLoadIsRetried() throws Exception {
		// a document that fails to serialize does not stop the next one
		execSQL("update documents set pricetype=null where _id=1");
		// Document 2 is sent with an empty guid, which the server answers with ERR_INVALID.
		execSQL("update documents set state=1, guid='' where _id=2");
		behindTheLicence("http://127.0.0.1:8766/data");
		step("exportData");
		assertTrue(log(), log().contains("\nОшибка: java.lang.NullPointerException"));
		assertTrue(log(), log().contains("\nОшибка: ERR_INVALID\nОписание ошибки: Нет guid или данных документа"));
		// Neither failure moves a document out of state 1, so both are sent again on the next
		// export.
		assertEquals("1; 1", query("select state from documents where _id in (1, 2)"));

		step("importData");
		assertTrue(log(), log().contains("Загрузка новых данных... \nОшибка: "));
		// The package was fetched, so its 40-character id is kept as fetched, while the loaded id
		// stays empty because the load failed.
		assertEquals(40, SetupActivity.getDataGettedID(transfer).length());
		assertEquals("", SetupActivity.getDataUpdatedID(transfer));
		// The failed load leaves the sample's six products in place.
		assertEquals("6", query("select count(*) from products"));
		step("importData");
		// On the next run the server has nothing new, so the step reloads the package fetched
		// earlier and fails the same way again.
		assertTrue(log(), log().contains("новых данных нет\nЗагрузка ранее полученных данных... \nОшибка: "));
	}
}
