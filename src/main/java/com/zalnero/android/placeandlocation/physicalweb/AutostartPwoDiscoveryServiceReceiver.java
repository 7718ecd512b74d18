/*
 * Starts ScreenListenerService from the application context when any broadcast it is registered
 * for arrives, but only if the background-notification switch in the
 * "com.zalnero.android.app.location" preferences is on, which defaults to off.
 */
package com.zalnero.android.placeandlocation.physicalweb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;

public class AutostartPwoDiscoveryServiceReceiver extends BroadcastReceiver {

    /**
     * Restart to near web service.
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *      android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure while reading preferences or starting the service is printed and swallowed,
        // so the receiver never throws back to the system.
        try {
            boolean usensnotification = context.getApplicationContext()
                    .getSharedPreferences("com.zalnero.android.app.location", 0)
                    .getBoolean(RevealPlaceAndLocationService.uselnsBackgroundNotifications, false);
            if (usensnotification) {
                Intent locationService = new Intent(context.getApplicationContext(), ScreenListenerService.class);
                context.getApplicationContext().startService(locationService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
