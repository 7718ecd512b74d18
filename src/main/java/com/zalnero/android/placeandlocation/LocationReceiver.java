/*
 * A broadcast receiver that shows a toast and writes a log line for every intent action it
 * receives. For high-power location request changes it also logs the intent extras.
 */
package com.zalnero.android.placeandlocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class LocationReceiver extends BroadcastReceiver {
    /**
     * The only action onReceive compares against; the providers-changed action gets just the
     * generic toast and log.
     */
    public static final String HIGH_POWER_REQUEST_CHANGE_ACTION = "android.location.HIGH_POWER_REQUEST_CHANGE";
    public static final String PROVIDERS_CHANGED_ACTION = "android.location.PROVIDERS_CHANGED";


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Toast.makeText(context, "received event" + action, Toast.LENGTH_SHORT).show();
        Log.d("LocationReceiver", "received event" + action);
        if (intent.getAction().equals(HIGH_POWER_REQUEST_CHANGE_ACTION)) {
            // String.valueOf prints "null" when the intent has no extras.
            Log.d("LocationReceiver", String.valueOf(intent.getExtras()));
        }
    }
}
