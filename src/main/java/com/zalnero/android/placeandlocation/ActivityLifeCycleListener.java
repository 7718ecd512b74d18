/*
 * Keeps a Bluetooth adapter state-change receiver registered while the app has resumed activities.
 * Resume increments a counter, cancels any pending unregistration and registers the receiver once,
 * guarded by a static flag. Pause decrements the counter, and when it falls below one, schedules
 * an unregistration two minutes later on the app scheduler. That task clears the flag and posts
 * the actual unregisterReceiver to the main thread, where it is skipped if a resume registered
 * again in between. The listener registers itself with the Application in its constructor, and
 * only on API 18 or higher.
 */
package com.zalnero.android.placeandlocation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.locationscanners.BluetoothScanner;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@TargetApi(18)
public class ActivityLifeCycleListener implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "ActivityLifeCycleListener";


    /**
     * Incremented on resume and decremented on pause; only the resume side clamps it, to at least
     * one.
     */
    private int activeActivityCount = 0;
    /**
     * Static and shared with the unregister task: true while the receiver is registered.
     */
    static boolean bluetoothOnoffListenerInstalled=false;
    /**
     * Handle of the pending delayed unregistration; each qualifying pause overwrites it.
     */
    ScheduledFuture recieverunregistration;

    private static Runnable unregisterListeners=new Runnable()
    {
        @Override
        public void run() {
            // Cleared before posting, so a resume arriving before the posted task runs registers
            // again; the task then sees true and leaves the receiver in place.
            bluetoothOnoffListenerInstalled=false;
            Handler mainHandler = new Handler(Looper.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    try {

                        if (!bluetoothOnoffListenerInstalled) {
                            // Exceptions, including one from unregistering a receiver that is not
                            // registered, are swallowed.
                            MainApplication.getAppContext().unregisterReceiver(BluetoothScanner.mReceiver);
                        }


                    } catch (Exception e) {}

                }
            };
            mainHandler.post(myRunnable);
        }
    };


    public ActivityLifeCycleListener(Context context) {
        this(context, false);
    }

    public ActivityLifeCycleListener(Context context, boolean countActiveActivityStrategy) {
        // Below API 18 only a warning is logged and no lifecycle callbacks are ever delivered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.w(TAG, "BackgroundPowerSaver requires SDK 18 or higher.");
        } else if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        } else {
            Log.e(TAG, "Context is not an application instance, so we cannot use the "
                    + "BackgroundPowerSaver");
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activeActivityCount ++;
        // Lifts the count back to one if more pauses than resumes had driven it to zero or below.
        if (activeActivityCount < 1) {
            activeActivityCount = 1;
        }


        try {
        if (recieverunregistration!=null)
        {
        // Stops a pending unregistration; if it already ran, the flag is false and the receiver is
        // registered again below.
        recieverunregistration.cancel(true);
        }
        } catch (Exception e)
        {}

        if (bluetoothOnoffListenerInstalled==false) {
            MainApplication.getAppContext().registerReceiver(BluetoothScanner.mReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
            bluetoothOnoffListenerInstalled=true;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activeActivityCount --;
        if (activeActivityCount < 1) {

            // 2*60*1000 = 120000 ms, that is two minutes after the last pause before the receiver
            // is dropped.
            recieverunregistration=MainApplication.scheduler.schedule(unregisterListeners, 2*60*1000, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
