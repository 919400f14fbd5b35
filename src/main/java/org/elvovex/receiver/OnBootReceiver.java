/*
 * On any broadcast it receives, starts LocationService if SetupActivity reports GPS location
 * enabled; no hour check applies here.
 */
package org.elvovex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.elvovex.activity.SetupActivity;
import org.elvovex.service.LocationService;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ( SetupActivity.getIsGPSLocation(context) )
            context.startService(new Intent(context, LocationService.class));
    }
}
