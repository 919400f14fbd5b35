/*
 * Each start arms the next wake-up and then listens to GPS until one fix passes the accuracy
 * setting. At that fix the service logs it, unregisters and stops. Stopping does not cancel the
 * alarm, so the alarm keeps starting new rounds.
 */
package org.elvovex.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.elvovex.activity.SetupActivity;
import org.elvovex.receiver.OnAlarmReceiver;

/**
 * Sets the repeating alarm that starts the next fix through OnAlarmReceiver (a new start replaces
 * it), then takes one GPS fix within the accuracy setting (0 takes any), logs it, and stops itself.
 */
public class LocationService extends Service implements LocationListener {

	/**
	 * The first alarm fires one interval after each start, and then once every interval.
	 */
	private static final long ALARM_INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;

	private LocationManager locationManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Request code 0 and the same intent give a matching PendingIntent each time, so
		// setRepeating replaces the earlier alarm instead of adding one.
		PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(this, OnAlarmReceiver.class),
				PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + ALARM_INTERVAL, ALARM_INTERVAL, alarm);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 deliver every fix the provider produces.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		// Not sticky: a killed service is not recreated, and the alarm starts the next round
		// instead.
		return START_NOT_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		int accuracy = SetupActivity.getGPSAccuracy(this);
		// With a setting of 50, a 30 m fix is kept; an 80 m fix or one with no accuracy is dropped
		// and listening goes on.
		if (accuracy != 0 && (!location.hasAccuracy() || location.getAccuracy() > accuracy))
			return;
		Log.i("LocationService", "fix " + location.getLatitude() + ", " + location.getLongitude()
				+ " accuracy " + location.getAccuracy() + " time " + location.getTime());
		// Unregistering before stopSelf keeps further fixes from reaching a stopped service.
		locationManager.removeUpdates(this);
		stopSelf();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
