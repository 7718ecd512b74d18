/*
 * Schedules retries of pending uploads through sync settings and a wake-up alarm. When world
 * annotations or pictures remain, scheduleRetryForAllUploads enables automatic and daily periodic
 * sync for the first account of the app's type. It then sets an alarm whose delay grows with the
 * previous one, recording it in three settings flags so a pending alarm is not set twice and
 * scheduling stops once the delay table runs out. onReceive hands the delay from the alarm intent
 * to PostingService.startUpload. onEverythingUploaded reverses the sync settings, cancels the
 * alarm and clears the flags; forceAlarmResetAndStartUploadNow clears the flags and starts an
 * upload at once.
 */
package com.zalnero.android.syncandaccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.os.SystemClock;

import com.zalnero.android.MainApplication;
import com.zalnero.android.dataproviders.PostingService;
import com.zalnero.android.dataproviders.worldannotation.upload.WorldAnnotationServiceUploadUtils;
import com.zalnero.android.pictureloading.upload.PictureUploadUtils;

import java.util.Date;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Extra key for the delay, in milliseconds, that the alarm was set with; onReceive reads it
     * back from the intent.
     */
    public static String invocationmillis="invocationmillis";
    /**
     * Action of the alarm intent; this action with request code 1 identifies the PendingIntent
     * that scheduleRetryForAllUploads sets and onEverythingUploaded cancels.
     */
    public static String actionName="com.zalnero.android.START_PENDING_UPLOADS";
    /**
     * One minute in milliseconds; getnextschedulduration builds its thresholds and delays from
     * this and hour.
     */
    public static long minute = 60000;
    private static long hour = 3600000;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing extra reads as 0, the same value forceAlarmResetAndStartUploadNow passes.
        long invokemillis= bundle.getLong(invocationmillis, 0);
        PostingService.startUpload(invokemillis);
        try {
            // Keeps onReceive from returning for up to 4 seconds unless serviceStartLock is
            // notified sooner; any exception, including interruption, is ignored.
            synchronized (PostingService.serviceStartLock) {
                PostingService.serviceStartLock.wait(4000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Undoes what scheduleRetryForAllUploads set up, in two independent try blocks, so a failure
     * in the sync cleanup still lets the alarm be cancelled.
     */
    public static void onEverythingUploaded() {
        try {
            AccountManager mAccountManager = AccountManager.get(MainApplication.getAppContext());
            // With no account of this type, accounts[0] throws and the catch skips the rest of the
            // sync cleanup.
            Account[] accounts=mAccountManager.getAccountsByType("com.zalnero.android");
            List<PeriodicSync> priodiccsyncs= ContentResolver.getPeriodicSyncs(accounts[0],
                    "com.zalnero.android.datasync.provider");
            if (priodiccsyncs!=null && priodiccsyncs.size()>0) {
                // Removal matches by account, authority and extras; the empty Bundle matches the
                // one passed to addPeriodicSync in scheduleRetryForAllUploads.
                ContentResolver.removePeriodicSync(accounts[0], "com.zalnero.android.datasync.provider", new Bundle());
            }
            boolean issyncautomically=ContentResolver.getSyncAutomatically(accounts[0], "com.zalnero.android.datasync.provider");
            if (issyncautomically) {
                // Cancels any running sync before automatic sync is turned off below.
                ContentResolver.cancelSync(accounts[0], "com.zalnero.android.datasync.provider");
            }
            if (issyncautomically) {
                ContentResolver.setSyncAutomatically(accounts[0], "com.zalnero.android.datasync.provider", false);
            }
        } catch (Exception e) {
        }

        try{
            Intent intentAlarm = new Intent(actionName);
            // Intent matching ignores extras, so this PendingIntent with request code 1 equals the
            // one the alarm was set with, and cancel removes that alarm.
            PendingIntent displayIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 1, intentAlarm, 0);
            AlarmManager alarms = (AlarmManager)MainApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(displayIntent);
            // Resetting all three flags lets the next scheduleRetryForAllUploads call set a fresh
            // alarm.
            MainApplication.getSettings().edit().putLong(alarmscheduledTime, 0).commit();
            MainApplication.getSettings().edit().putBoolean(lastAlarmExceededLimit, false).commit();
            MainApplication.getSettings().edit().putBoolean(alarmscheduled, false).commit();
        }
        catch(Exception e1){
        }
    }


    /**
     * With the flags cleared, the scheduler sees neither a pending alarm nor an exceeded limit. The
     * upload starts now; if it fails, the 2-minute step is scheduled again.
     */
    public static void forceAlarmResetAndStartUploadNow() {
        MainApplication.getSettings().edit().putLong(alarmscheduledTime, 0).commit();
        MainApplication.getSettings().edit().putBoolean(lastAlarmExceededLimit, false).commit();
        MainApplication.getSettings().edit().putBoolean(alarmscheduled, false).commit();
        PostingService.startUpload(0);
    }

    /**
     * lastWaitAlarmDuration is the previous alarm's delay in milliseconds and selects the next
     * one. Sync settings are enabled on every call that finds pending work, while the alarm is set
     * only when the flags allow it.
     */
    public static void scheduleRetryForAllUploads(long lastWaitAlarmDuration){
        if (!WorldAnnotationServiceUploadUtils.hasAnythingtoUpload() &&
                !PictureUploadUtils.hasAnythingtoUpload()) {
            onEverythingUploaded();
        }
        else {
            try {
                AccountManager mAccountManager = AccountManager.get(MainApplication.getAppContext());
                Account[] accounts=mAccountManager.getAccountsByType("com.zalnero.android");
                boolean issyncautomically=ContentResolver.getSyncAutomatically(accounts[0],
                        "com.zalnero.android.datasync.provider");
                List<PeriodicSync> priodiccsyncs= ContentResolver.getPeriodicSyncs(accounts[0],
                        "com.zalnero.android.datasync.provider");
                // Turns automatic sync on if it is off, then adds a periodic sync every 86400
                // seconds (24*60*60, one day) only if the account has none yet.
                if (!issyncautomically) {
                    ContentResolver.setSyncAutomatically(accounts[0],
                            "com.zalnero.android.datasync.provider", true);
                }
                if (priodiccsyncs==null || priodiccsyncs.size()==0)
                    ContentResolver.addPeriodicSync(accounts[0],
                            "com.zalnero.android.datasync.provider", new Bundle(), 24 * 60 * 60);
            } catch (Exception e) {
                // A sync setup failure is only logged; alarm scheduling below still runs.
                e.printStackTrace();
            }

            try {
                // Computed first: a previous duration of 31 minutes or more throws here and jumps
                // to the catch, which marks the limit exceeded without setting an alarm.
                long millis = getnextschedulduration(lastWaitAlarmDuration);
                //first make sure we did not schedule the
                // alarm in the last time (then do nothing) so the alarm is not scheduled twice.
                boolean schedulenewAlarm = false;
                // Schedules when a recorded alarm's time has passed, or when none is recorded and
                // the limit flag is clear; skips when a recorded alarm is still in the future or
                // the limit was exceeded.
                if (MainApplication.getSettings().getBoolean(alarmscheduled, false)) {
                    // alarmscheduledTime holds wall-clock milliseconds, stored below as now plus
                    // the delay.
                    if ((new Date().getTime()) >
                            MainApplication.getSettings().getLong(alarmscheduledTime, 0)) {
                        //last alarm did run in the past, so we need to have a new alarm set!!
                        schedulenewAlarm = true;
                    } else
                        schedulenewAlarm = false;
                } else {
                    //no alarm was scheduled in the past
                    if (MainApplication.getSettings().getBoolean(lastAlarmExceededLimit, false)==true)
                        schedulenewAlarm=false;
                    else
                        schedulenewAlarm = true;
                }
                // Clears the pending flag and time, also while an earlier alarm is still pending,
                // so the next call sees no pending alarm; the limit flag keeps its value.
                if (schedulenewAlarm == false) {
                    MainApplication.getSettings().edit().putLong(alarmscheduledTime, 0).commit();
                    MainApplication.getSettings().edit().putBoolean(alarmscheduled, false).commit();
                } else {
                    Intent intentAlarm = new Intent(actionName);
                    Bundle bundle = new Bundle();
                    // Carries this delay to onReceive, which passes it on to
                    // PostingService.startUpload.
                    bundle.putLong(AlarmReceiver.invocationmillis, millis);
                    intentAlarm.putExtras(bundle); // Put Bundle in Intent if you need to pass to Receiver to do something
                    AlarmManager alarms = (AlarmManager) MainApplication.getAppContext().
                            getSystemService(Context.ALARM_SERVICE);
                    // Uses the boot-relative clock, so wall-clock changes do not move the alarm; a
                    // 2-minute delay fires 120000 ms from now and wakes the device if asleep.
                    long time = SystemClock.elapsedRealtime() + millis;
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching
                    // PendingIntent, and setting an alarm with an equal PendingIntent replaces any
                    // earlier alarm for it.
                    alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            time,
                            PendingIntent.getBroadcast(MainApplication.
                                            getAppContext(),
                                    1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT));

                    MainApplication.getSettings().edit().putBoolean(alarmscheduled, true).commit();
                    // Recorded in wall-clock time, unlike the alarm itself, for the pending-alarm
                    // check above.
                    MainApplication.getSettings().edit().putLong(alarmscheduledTime,
                            new Date().getTime() + millis).commit();
                    MainApplication.getSettings().edit().putBoolean(lastAlarmExceededLimit, false).commit();
                }
            } catch (Exception e) {
                //on failure mark the limit as exceeded so no further alarm gets scheduled
                MainApplication.getSettings().edit().putBoolean(alarmscheduled, false).commit();
                MainApplication.getSettings().edit().putBoolean(lastAlarmExceededLimit, true).commit();
                MainApplication.getSettings().edit().putLong(alarmscheduledTime, 0).commit();
            }
        }
    }

    // returns the wait duration for the next alarm, growing with the previous one
    private static long getnextschedulduration(long current) throws IllegalArgumentException {
        // Feeding each result back walks the bands: 0 gives 2 min; 120000 (not below 120000) gives
        // 4 min; 4 min gives 15 min; 15 min gives 30 min; 30 min gives 3 h; 10800000 throws. An
        // input from 90000 to 119999 gives 3 min.
        long nextTime;
        if (current < minute + 30000)
            nextTime = minute * 2;
        else if (current < minute * 2)
            nextTime = minute * 3;
        else if (current < minute * 4)
            nextTime = minute * 4;
        else if (current < minute * 5)
            nextTime = minute * 15;
        else if (current < minute * 16)
            nextTime = minute * 30;
        else if (current < minute * 31)
            nextTime = hour * 3;
        else
            throw new IllegalArgumentException("you cannot set an alarm more than 8 hours in the" +
                    " future, up to now you got a trust in the android sync service");

        return nextTime;
    }


    /**
     * Keys under which MainApplication.getSettings stores the scheduling state that the static
     * methods above read and reset.
     */
    private static final String lastAlarmExceededLimit="alarmExceededLimit";
    private static final String alarmscheduledTime="alarmScheduledTime";
    private static final String alarmscheduled="alarmScheduled";
}
