/*
 * Drives OnBootReceiver, OnAlarmReceiver and LocationService, with the GPS preferences written
 * straight into the default preferences file. The local hour is forced by swapping the JVM default
 * time zone, which is restored after each test. The receiver test checks when a LocationService
 * start is requested, depending on the GPS flag and, for the alarm only, on the hour. The service
 * test checks the single half-hour repeating alarm, the accuracy limit on fixes, and what the
 * alarm does at 20:00 and 08:00.
 */
package org.elvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.TimeZone;

import org.elvovex.receiver.OnAlarmReceiver;
import org.elvovex.receiver.OnBootReceiver;
import org.elvovex.service.LocationService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** GPS tracking started by the receivers. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

	private Application app;
	/**
	 * hour() changes the default zone for the whole JVM, so the original is kept here and put back
	 * in tearDown.
	 */
	private TimeZone zone;

	@Before
	public void setUp() {
		app = (Application) Host.context();
		zone = TimeZone.getDefault();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private void gps(boolean on, String accuracy) {
		// Writes to "<package>_preferences", the file read as the default preferences; the
		// accuracy is stored as a string.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
				.putBoolean(app.getString(R.string.GPSLOCATION), on)
				.putString(app.getString(R.string.GPSACCURACY), accuracy).commit();
	}

	/** Sets the default time zone so that the local hour is now the given one. */
	private static void hour(int hour) {
		// Current UTC hour, 0 to 23.
		int utc = (int) (System.currentTimeMillis() / 3600000L % 24);
		// Moves the offset into -12..11, a valid GMT offset. For example, hour 8 at 22 UTC gives
		// floorMod(8 - 22 + 12, 24) - 12 = 10, and 22 + 10 wraps to 8.
		int offset = Math.floorMod(hour - utc + 12, 24) - 12;
		// The %+03d format gives ids such as GMT+10:00 or GMT-02:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	private boolean started(Object receiver) {
		// Clearing first makes getNextStartedService report only what this call started.
		shadowOf(app).clearStartedServices();
		if (receiver instanceof OnBootReceiver)
			((OnBootReceiver) receiver).onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		else
			((OnAlarmReceiver) receiver).onReceive(app, new Intent());
		// Any service that was started must be LocationService; the result is whether one was
		// started at all.
		Intent service = shadowOf(app).getNextStartedService();
		assertTrue(service == null || service.getComponent().getClassName().equals(LocationService.class.getName()));
		return service != null;
	}

	@Test
	public void receiversStartTheServiceWhenTheyShould() {
		// Exactly one receiver in the manifest answers BOOT_COMPLETED.
		assertEquals(1, app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).size());
		gps(false, "0");
		hour(10);
		// With GPS off, neither receiver starts anything.
		assertFalse(started(new OnBootReceiver()));
		assertFalse(started(new OnAlarmReceiver()));
		gps(true, "0");
		assertTrue(started(new OnBootReceiver()));
		assertTrue(started(new OnAlarmReceiver()));
		hour(8);
		// The alarm starts the service at 08 and 19 but not at 20 or 07; the boot receiver starts
		// it at 20, so it ignores the hour.
		assertTrue(started(new OnAlarmReceiver()));
		hour(19);
		assertTrue(started(new OnAlarmReceiver()));
		hour(20);
		assertFalse(started(new OnAlarmReceiver()));
		assertTrue(started(new OnBootReceiver()));
		hour(7);
		assertFalse(started(new OnAlarmReceiver()));
	}

	private static Location fix(float accuracy) {
		// A GPS fix at fixed coordinates, stamped with the current time so it is not stale.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(55.75);
		location.setLongitude(37.62);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void serviceSetsARepeatingAlarmAndTakesAFixWithinAccuracy() throws Exception {
		gps(true, "50");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Starting the service twice still leaves one scheduled alarm, so a second start does not
		// add another.
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, next.getIntervalMs());
		// The alarm's PendingIntent is aimed at OnAlarmReceiver.
		assertEquals(OnAlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

		// An accuracy of 120 is worse than the configured 50, so the fix is not taken and the
		// service keeps running.
		shadowOf(manager).simulateLocation(fix(120));
		ShadowLooper.idleMainLooper();
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());

		// An accuracy of 20 is within 50, so the fix is logged and the service stops itself.
		shadowOf(manager).simulateLocation(fix(20));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowLog.getLogsForTag("LocationService").get(0).msg.startsWith("fix 55.75, 37.62 accuracy 20.0"));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());

		// the alarm at 20:xx starts nothing and stays; at 08:xx it starts the service again
		for (int hour : new int[] { 20, 8 }) {
			hour(hour);
			shadowOf(app).clearStartedServices();
			// Fires the alarm's PendingIntent as the system would; at 20 nothing is started, at 8
			// the service is started, and in both cases the one alarm remains.
			next.operation.send();
			ShadowLooper.idleMainLooper();
			assertEquals(hour == 8, shadowOf(app).getNextStartedService() != null);
			assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		}
	}
}
