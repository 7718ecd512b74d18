/*
 * Holds back a passive location fix and hands it on later through an alarm. enablenextalarm puts
 * the Location into a broadcast Intent with a fixed action and request code 1, then sets an
 * elapsed-realtime wakeup alarm. When the alarm fires, onReceive passes that same Intent to a new
 * PassiveLocationChangedReceiver. disableallalarms builds a matching PendingIntent to cancel the
 * alarm.
 */
package com.zalnero.android.placeandlocation.backgroundservicelistener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.zalnero.android.MainApplication;

public class AlarmLocationCheckScheduler extends BroadcastReceiver
{
	/**
	 * The action is part of Intent matching, so both methods must set it; otherwise cancel would
	 * not find the alarm that enablenextalarm set.
	 */
	private static final String 
		action="com.zalnero.android.delayedpassivelocationupdatealarm";
		
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Exceptions from the passive receiver are swallowed, so a failing replay ends the
		// broadcast quietly.
		try
		{
			PassiveLocationChangedReceiver rec =
				new PassiveLocationChangedReceiver();
			rec.onReceive(context, intent);
		}
		catch (Exception e)
		{
		}
	}

	
	public static void disableallalarms()
	{
		try
		{
		Intent intentAlarm = new Intent(MainApplication.getAppContext(), AlarmLocationCheckScheduler.class);
		intentAlarm.setAction(AlarmLocationCheckScheduler.action);
		// The request code 1, the component and the action must all match the Intent built in
		// enablenextalarm, or cancel targets a different PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(MainApplication.getAppContext(), 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		//Get the AlarmManager service
		AlarmManager am = (AlarmManager) MainApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
	 	am.cancel(sender); 
		}
		catch (Exception e)
		{
		}
	}
	
	public static void enablenextalarm(Location location, long delay)
	{
		try
		{
			//the existing alarm is not cancelled, so its data is updated and not kept
			//Create new Intent
			Intent intentAlarm = new Intent(MainApplication.getAppContext(), AlarmLocationCheckScheduler.class);
			intentAlarm.setAction(AlarmLocationCheckScheduler.action);
			intentAlarm.putExtra("location", location);
			//Get the AlarmManager service
			AlarmManager am = (AlarmManager) MainApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);	 	
	
			// The delay is in milliseconds added to the time since boot. For example, a delay of
			// 120000 fires about two minutes later and wakes the device if needed.
			long alarmtime = SystemClock.elapsedRealtime() + delay;
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmtime, PendingIntent.getBroadcast(MainApplication.getAppContext(), 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		catch (Exception e)
		{
		}
	}
	

}
