/*
 * Declares what a host screen supplies for background work: the application context, plus showing,
 * updating and dismissing a progress dialog.
 */
package com.zalnero.android.serverapi.oauth.userautehticationwebform;

import com.zalnero.android.MainApplication;

public interface AsyncActivity {
    public MainApplication getApplicationContext();
    public void showLoadingProgressDialog();
    public void showProgressDialog(CharSequence message);
    public void dismissProgressDialog();
}
