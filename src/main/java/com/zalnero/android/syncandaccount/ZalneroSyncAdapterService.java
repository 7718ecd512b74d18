package com.zalnero.android.syncandaccount;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service exposing the sync adapter that handles Zalnero accounts.
 */
public class ZalneroSyncAdapterService extends Service {
    /**
     * Static, so every instance of this service hands the system the same adapter object.
     */
    private static ZalneroSyncAdapter sSyncAdapter = null; // Shared sync adapter instance
    private static final Object sSyncAdapterLock = new Object(); // Object to use as a thread-safe lock

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new ZalneroSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate has run before onBind, so the adapter is set here.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
