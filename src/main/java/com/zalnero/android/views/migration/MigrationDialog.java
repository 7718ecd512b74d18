/*
 * Shows a "new features" alert six seconds after it is called, always on the main thread, since
 * the delayed task is posted to a handler bound to the main looper. The dialog is built on the
 * application's current activity context, not on the activity passed in, which is used only by the
 * OK button to bump the usage counter. The other button opens the nearby-webpages screen.
 */
package com.zalnero.android.views.migration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.placeandlocation.physicalweb.NearWebpagesActivity;
import com.zalnero.android.views.userquestions.UsageCounter;

public class MigrationDialog	{
	
	/**
	 * Static and shared by every call, so each popup is queued on the UI thread whichever thread
	 * called it.
	 */
	static Handler mHandler = new Handler(Looper.getMainLooper());
	
	public static void popupMigrationDialog(final Activity context ) {
		mHandler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder myAlertDialog = null;
						// Below API 14 the plain current-activity context is used; from 14 on it
						// is wrapped with the app's dialog style.
						if (android.os.Build.VERSION.SDK_INT < 14) { // ICE_CREAM_SANDWICH
							myAlertDialog = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
						}
						else {
							myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
						}
						myAlertDialog.setTitle(R.string.new_features_caption);
						myAlertDialog.setMessage(R.string.new_features_list);
						myAlertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// Only the OK button counts a usage; the other button closes the
								// dialog without counting.
								UsageCounter.incrementUsage(context);
								arg0.dismiss();
							} });
						myAlertDialog.setNegativeButton(R.string.new_features_negative_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent = new Intent(MainApplication.getAppContext(), NearWebpagesActivity.class);
								// NEW_TASK is needed because the start comes from the application
								// context, not from an activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MainApplication.getAppContext().startActivity(intent);
								arg0.dismiss();
							} });
						myAlertDialog.show();
					}
				}
				, 6000 );
	}

}
