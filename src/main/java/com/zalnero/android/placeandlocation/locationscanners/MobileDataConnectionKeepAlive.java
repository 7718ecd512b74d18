/*
 * Runs on a Wi-Fi supplicant "connected" broadcast. On the shared executor it calls the API
 * helper's wall-free test; only when that returns false does it open a temporary mobile
 * connection, route via mobile, and schedule repeated renewals. onReceive itself only hands the
 * work off.
 */
package com.zalnero.android.placeandlocation.locationscanners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zalnero.android.MainApplication;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;

import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

public class MobileDataConnectionKeepAlive extends BroadcastReceiver
    {
	/**
	 * Length of the renewal window in seconds: with a 5-second step the loop schedules runs at 0,
	 * 5, 10, 15, 20 and 25 seconds, six in all.
	 */
	private final static int walledGardenMobileFallbackKeepalive=30;//(sec) time span in which the mobile route is renewed every 5 seconds
        @Override
        public void onReceive(Context context, Intent intent)
        {
      
            String action = intent.getAction();
            // Both must hold: the action must match, and the connected extra must be true (false
            // is used when the extra is absent).
            if (action.equals("android.net.wifi.supplicant.CONNECTION_CHANGE")&&intent.getBooleanExtra((WifiManager.EXTRA_SUPPLICANT_CONNECTED), false))
            {
            	MainApplication.getExecutor().execute( 
            			new Runnable() {
            				@Override
            				public void run() {
    	            			try {
        							if(!AndroidZalneroAPIHelper.getRevealAPI().executeIsWifiWallFreeTest())
        							{
        								AndroidZalneroAPIHelper.getRevealAPI().ensureTemporaryConnectToRevealViaMobileNetwork();
        								// Half a second passes between the temporary connect and
        								// the route change; this blocks the executor thread, not
        								// the broadcast thread.
        								Thread.sleep(500);
        								AndroidZalneroAPIHelper.getRevealAPI().setRouteViaMobileNetwork();

        				            	
        								Runnable schedulemobilerenew = new Runnable() { public void run()
													        				{
								            								// A failure ends only this one renewal; the other
								            								// scheduled runs still go ahead.
								            								try {
								            										AndroidZalneroAPIHelper.getRevealAPI().ensureTemporaryConnectToRevealViaMobileNetwork();
												            				} catch (Exception e) {
												            				}
												            			}
								            						};
								            					for (int i=0;i<walledGardenMobileFallbackKeepalive;i+=5) {
								            						MainApplication.scheduler.schedule(schedulemobilerenew, i, TimeUnit.SECONDS); 
								            					}

        							}
        						} catch (ConnectException e) {
        							e.printStackTrace();
        						} catch (InterruptedException e) {
        							e.printStackTrace();
        						}
    	              
    	                }
                		}
            	);
            	if (!intent.getBooleanExtra((WifiManager.EXTRA_SUPPLICANT_CONNECTED), false))
                	Log.i("WifiManager:", "tfr3g - wifidisconnected");

            }
           
        }
}
