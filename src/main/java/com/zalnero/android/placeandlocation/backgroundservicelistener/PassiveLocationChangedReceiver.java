/*
 * Receives locations from the passive provider and forwards them at a limited rate.
 * enablePassiveReceive stamps the time, enables this receiver component and registers a broadcast
 * PendingIntent with the passive provider. disablePassiveReceiving cancels the delayed alarm,
 * disables the component and unregisters the same PendingIntent. The timestamp stored in shared
 * preferences is the state these paths share. onReceive compares the current time with it: within
 * one minute the fix is parked with AlarmLocationCheckScheduler for two minutes, otherwise it is
 * forwarded to RevealPlaceAndLocationService.
 */
package com.zalnero.android.placeandlocation.backgroundservicelistener;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.syncandaccount.AlarmReceiver;

public class PassiveLocationChangedReceiver extends  BroadcastReceiver 
{    
	/*
	 * It is not guaranteed that these intervals will be used - 
	 * faster intervals often occur depending on spontaneous location availability from other applications
	 */
	public final static int CONST_MIN_PAST_TIME_BETWEEN_PASSIVE_UPDATES=1000*60*2;
	/**
	 * Minimum distance in metres passed to requestLocationUpdates. Together with the 1000*60*2 =
	 * 120,000 ms interval above, it is only a hint to the provider.
	 */
	private final static int CONST_MIN_DISTANCE_BETWEEN_PASSIVE_UPDATES=20; 

	/**
	 * Preference key holding the wall-clock millis when a fix was last forwarded or receiving was
	 * enabled. onReceive reads it to throttle.
	 */
	static final String lastScheduleOrExecutionTimePref="lastScheduleOrExecutionTimePref";
	/**
	 * Extra under which LocationManager delivers the fix in the PendingIntent broadcast.
	 */
	static final String key = LocationManager.KEY_LOCATION_CHANGED; 
	protected static String TAG = "PassiveLocationChangedReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		//--- Get the current location ---
		Location location = null;
		
		if (System.currentTimeMillis()-RevealPlaceAndLocationService.getSharedPreferences().getLong(lastScheduleOrExecutionTimePref, 0)<CONST_MIN_PAST_TIME_BETWEEN_PASSIVE_UPDATES) 
		{
		}
		
	    // Broadcasts without this extra are ignored.
	    if(intent.hasExtra(key))
	    {
	    	// get the location from the intent    
		    location = (Location)intent.getExtras().get(key);
		    
		    if (location!=null)
		    {
		    	//too soon after the last execution: retry later with a delayed alarm
		    	if (System.currentTimeMillis()-RevealPlaceAndLocationService.getSharedPreferences().getLong(lastScheduleOrExecutionTimePref, 0)<60000l) 
		    	{
		    		// Example: the last stamp was 40 s ago, and 40,000 < 60,000, so the fix is
		    		// held for 120,000 ms. The stamp is not updated here. A second early fix
		    		// replaces the held one, because the alarm's PendingIntent is updated rather
		    		// than added. If no stamp is stored, the default 0 makes the difference huge,
		    		// so the fix is forwarded.
		    		AlarmLocationCheckScheduler.enablenextalarm(location, CONST_MIN_PAST_TIME_BETWEEN_PASSIVE_UPDATES);
		    	}
		    	else
		    	{
		    		//disable future scheduled alarm
		    		AlarmLocationCheckScheduler.disableallalarms();
	 
		    		SharedPreferences prefs=RevealPlaceAndLocationService.getSharedPreferences();  
				    SharedPreferences.Editor editor = prefs.edit();
		    	    // Restamping starts a new one-minute window in which later fixes are deferred.
		    	    editor.putLong(lastScheduleOrExecutionTimePref, System.currentTimeMillis());
				    editor.commit();
				    //broadcast via eventbus
				    RevealPlaceAndLocationService.onPassiveLocationReceived(location);
			    }
		    }
	    }
	}
	
	
	public static void disablePassiveReceiving(Context context)
	{
		try
		{
			// Disabling the component with DONT_KILL_APP stops broadcasts reaching this receiver
			// class without killing the running process.
			AlarmLocationCheckScheduler.disableallalarms();
			PackageManager pm = context.getPackageManager();
			ComponentName cn = new ComponentName(context, PassiveLocationChangedReceiver.class);
			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP );

			// Uses the same action and request code 0 as enablePassiveReceive, so removeUpdates
			// finds the registration. Extras are not part of Intent matching, so leaving them out
			// here does not matter.
			Intent passiveIntent = new Intent("com.zalnero.android.passivelocationreceived");
			PendingIntent locationListenerPassivePendingIntent = PendingIntent.getBroadcast(context, 0, passiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			LocationManager locationManagerPassive = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			locationManagerPassive.removeUpdates(locationListenerPassivePendingIntent);
					   	
		}
		catch (Exception e)
		{
		}
	}
	
	
	public static void enablePassiveReceive(Context context)
	{
		try
		{
		    SharedPreferences.Editor editor = RevealPlaceAndLocationService.getSharedPreferences().edit();
		    // Stamping now means fixes arriving in the first minute after enabling are deferred
		    // through the alarm rather than forwarded.
		    editor.putLong(lastScheduleOrExecutionTimePref, System.currentTimeMillis());
		    editor.commit();

			PackageManager pm = context.getPackageManager();
			ComponentName cn = new ComponentName(context, PassiveLocationChangedReceiver.class);
			pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP );

			Intent passiveIntent = new Intent("com.zalnero.android.passivelocationreceived");
			Bundle extras = new Bundle();
			extras.putLong(AlarmReceiver.invocationmillis, 23232);
			passiveIntent.putExtras(extras);
			PendingIntent locationListenerPassivePendingIntent = PendingIntent.getBroadcast(context, 0, passiveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			LocationManager locationManagerPassive = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			// Clears any earlier registration for this PendingIntent before registering again.
			locationManagerPassive.removeUpdates(locationListenerPassivePendingIntent);
			
		   	LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		   	
		   	// The time and distance values are hints, as the note on the constants says. Fixes can
		   	// arrive faster, which is why onReceive throttles itself.
		   	locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, CONST_MIN_PAST_TIME_BETWEEN_PASSIVE_UPDATES, CONST_MIN_DISTANCE_BETWEEN_PASSIVE_UPDATES, locationListenerPassivePendingIntent);
	
		}
		catch (Exception e)
		{
			// Unlike the other methods here, this one prints failures instead of dropping them
			// silently.
			e.printStackTrace();
		}
	}
	
	
}
