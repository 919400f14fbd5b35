/*
 * On each broadcast, starts LocationService only when GPS location is enabled in SetupActivity and
 * the hour of day lies in the allowed window.
 */
package org.elvovex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.elvovex.activity.SetupActivity;
import org.elvovex.service.LocationService;

public class OnAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Both bounds are inclusive: 19:59 passes, 20:00 does not.
        if ((currentHour >= 8) && (currentHour <= 19))
            if ( SetupActivity.getIsGPSLocation(context) )
               context.startService(new Intent(context, LocationService.class));
    }
}
