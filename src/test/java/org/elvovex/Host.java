package org.elvovex;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.elvovex.db.DBAgenta;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The host's part, as a device has it, and small helpers of the tests. */
public class Host {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A file of stubs/, such as the sample data package. */
	public static String stub(String name) {
		return new File(System.getProperty("basedir", ".."), "stubs/" + name).getAbsolutePath();
	}

	/** Makes data/data/org.elvovex under the working directory lead to the app's data directory. */
	public static void linkDataDir() throws Exception {
		Path link = Paths.get("data/data/org.elvovex");
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, context().getDataDir().toPath().toAbsolutePath());
		new File(context().getDataDir(), "databases").mkdirs();
	}

	/**
	 * Starts the servers' stand-ins of stubs/ on 127.0.0.1 with the given data folder, and waits
	 * until they answer.
	 */
	public static Process startStubs(int port, String dataDir, String receivedDir) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process process = new ProcessBuilder(java, stub("AgentaStubServer.java"), Integer.toString(port), dataDir, receivedDir)
				.inheritIO().start();
		for (int i = 0; i < 300; i++) {
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
				return process;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the stub servers did not start");
	}

	/** Loads the sample data package as the exchange does. */
	public static void loadSample() throws Exception {
		new DBAgenta(context()).loadFromFileXML(stub("data/data.xml"));
	}

	/** Runs the main looper until the work of a background thread shows, 20 s at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	public static void execSQL(String sql) {
		SQLiteDatabase db = new DBAgenta(context()).open();
		db.execSQL(sql);
		db.close();
	}

	public static String query(String sql) {
		SQLiteDatabase db = new DBAgenta(context()).open();
		Cursor c = db.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			if (sb.length() > 0)
				sb.append("; ");
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i > 0 ? "," : "").append(c.getString(i));
		}
		c.close();
		db.close();
		return sb.toString();
	}
}
