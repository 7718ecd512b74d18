/*
 * Logs every uncaught exception. If the crash happened on the main thread, it schedules a relaunch
 * of the app's launch activity through AlarmManager and then exits the process. On any other
 * thread it only logs the exception.
 */
package com.zalnero.android.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.zalnero.android.MainApplication;

public class UncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("ZALNERO", "Uncaught exception is: ", ex);
		// The current thread's looper equals the main looper only when the exception was thrown on
		// the UI thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// We're on the main thread!
			Intent i = MainApplication.getAppContext().getPackageManager()
					.getLaunchIntentForPackage( MainApplication.getAppContext().getPackageName() );
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so only
			// this relaunch intent stays registered.
			PendingIntent pIntent = PendingIntent.getActivity(MainApplication.getAppContext(), 0, i,
					PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarm = (AlarmManager)MainApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
			// An RTC alarm at the current time fires at once, so the launch intent is delivered
			// after System.exit ends this process.
			alarm.set(AlarmManager.RTC, System.currentTimeMillis(), pIntent);
			System.exit(0);
		}
	}

}
