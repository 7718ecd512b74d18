/*
 * Bound service whose binder comes from a ZalneroAuthenticatorWrapper built in onCreate; Android
 * runs onCreate before onBind, so onBind returns that wrapper's IBinder.
 */
package com.zalnero.android.syncandaccount;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A bound Service that handles ZalneroAuthenticator requests.
 */
public class AuthenticatorService extends Service {
    private ZalneroAuthenticatorWrapper mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new ZalneroAuthenticatorWrapper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
