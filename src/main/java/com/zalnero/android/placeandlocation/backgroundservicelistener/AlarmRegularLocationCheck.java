/*
 * Runs a repeating background location check as a chain of one-shot alarms. enablenextalarm
 * cancels the pending alarm, reads the wait time from shared preferences and sets a single
 * elapsed-realtime wakeup alarm. onReceive runs the scheduled update and then calls
 * enablenextalarm again, so each firing arms the next one. setAlarmWaitTime stores a new interval
 * and rearms at once, so the change applies without waiting for the old alarm to fire.
 */
package com.zalnero.android.placeandlocation.backgroundservicelistener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;

public class AlarmRegularLocationCheck extends BroadcastReceiver
{
	/**
	 * Preference key for the interval between checks, in milliseconds.
	 */
	static String prefAlarmWaitTime="backgroundLocationScanWaitTime";

	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The next alarm is set after the update. If onScheduledLocationUpdate throws, the
		// catch still calls enablenextalarm so the chain continues.
		try
		{
			//check location, schedule all location update events on eventbus
			RevealPlaceAndLocationService.onScheduledLocationUpdate();
			
			//reschedule next time
			enablenextalarm();
		}
		catch (Exception e)
		{
			enablenextalarm();
		}
	}
	

	
	public static void disableallalarms()
	{
		try
		{
		Intent intentAlarm = new Intent(MainApplication.getAppContext(), AlarmRegularLocationCheck.class);
		// This Intent has no action, so matching relies on the component and request code 1. It
		// must stay identical to the Intent built in enablenextalarm for cancel to hit.
		PendingIntent sender = PendingIntent.getBroadcast(MainApplication.getAppContext(), 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		//Get the AlarmManager service
		AlarmManager am = (AlarmManager) MainApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
	 	am.cancel(sender); 
		}
		catch (Exception e)
		{
		}
	}
	
	
	public static long getAlarmWaitTimeMillis()
	{
		SharedPreferences prefs=RevealPlaceAndLocationService.getSharedPreferences();  
		// When nothing is stored, the default is one hour: 1 * 60 * 60000 = 3,600,000 ms.
		return prefs.getLong(prefAlarmWaitTime, 1*60l*60000l);
	}
	
	public static void setAlarmWaitTime(long timemillis)
	{
	  SharedPreferences prefs=RevealPlaceAndLocationService.getSharedPreferences();  
	  SharedPreferences.Editor editor = prefs.edit();
      editor.putLong(prefAlarmWaitTime, timemillis);
      // commit writes synchronously, so the enablenextalarm call below already reads the new
      // value.
      editor.commit();
      enablenextalarm();
	}

	
	public static void enablenextalarm()
	{
		try
		{
			// Cancelling first leaves at most one pending alarm of this kind before the new one is
			// set.
			disableallalarms();
			Long delay = getAlarmWaitTimeMillis();
			//Create new Intent
			Intent intentAlarm = new Intent(MainApplication.getAppContext(), AlarmRegularLocationCheck.class);
			//Get the AlarmManager service
			AlarmManager am = (AlarmManager) MainApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);	 	
	
			// For example, with the default interval the alarm fires 3,600,000 ms of elapsed time
			// after this call.
			long alarmtime = SystemClock.elapsedRealtime() + delay;
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmtime, PendingIntent.getBroadcast(MainApplication.getAppContext(), 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		catch (Exception e)
		{
		}
	}

}
