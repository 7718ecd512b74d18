/*
 * Asks the user in a dialog on the main thread whether to use Wi-Fi behind a walled garden or fall
 * back to mobile data. Choosing Wi-Fi enables Wi-Fi and opens a fixed portal address in the
 * browser, while choosing mobile only closes the dialog. The static flag disconnectquestionrunning
 * is the one piece of shared state: it is set before posting and cleared on each way out of the
 * dialog.
 */
package com.zalnero.android.views.userquestions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;

public class WalledGardenCredentialsQuestion {
	private final static Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Keeps the dialog from being queued twice. Both buttons and cancel reset it.
	 */
	static boolean disconnectquestionrunning = false;

	public static void popupShouldWalledGardenCredentailsBeEntered() {
		if (!disconnectquestionrunning) {
			disconnectquestionrunning = true;
			// Posting to the main looper lets callers on any thread trigger the dialog, since it
			// must be built and shown on the UI thread.
			mHandler.post(new Runnable() {
				@SuppressLint("InflateParams")
				public void run() {

					AlertDialog.Builder builder;
					// Before API 14 the builder uses the activity context directly; later versions
					// wrap it in the app's dialog theme.
					if (Build.VERSION.SDK_INT < 14) {
						builder = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
					}
					else {
						builder = new AlertDialog.Builder(new ContextThemeWrapper(
								MainApplication.getCurrentActivityAppContext(),
								R.style.Zalnero_Default_Dialog));
					}

					// Get the layout inflater
					final LayoutInflater inflater = LayoutInflater.from(MainApplication
							.getCurrentActivityAppContext());
					final View alertview = inflater.inflate(R.layout.popup_wifiquestions_walledgardencredentialsquestion,
							null);
					final CheckBox box = (CheckBox) alertview.findViewById(R.id.rememberdecision);

					// Inflate and set the layout for the dialog
					// Pass null as the parent view because its going in the dialog layout
					builder.setTitle(R.string.wifi_walled_garden_question)
							.setView(alertview)
							// Add action buttons
							.setPositiveButton(R.string.wifi_usewifi, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									WifiManager wifiManager = (WifiManager) MainApplication.getCurrentActivityAppContext().getSystemService(
											Context.WIFI_SERVICE);
									wifiManager.setWifiEnabled(true);
									// The flag is cleared before starting the browser, so a
									// failure in startActivity does not keep later prompts from
									// being queued.
									disconnectquestionrunning = false;

									// Open a website in the browser
									Uri uri = Uri.parse("http://www.portal.example");
									MainApplication.getCurrentActivityAppContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
									dialog.dismiss();
								}
							})
							.setNegativeButton(R.string.wifi_usemobile, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									disconnectquestionrunning = false;
									dialog.dismiss();
								}
							});
					final AlertDialog alert = builder.create();
					// Outside taps are ignored, but the back key still cancels, which the listener
					// below handles by clearing the flag.
					alert.setCanceledOnTouchOutside(false);
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							disconnectquestionrunning = false;
							arg0.dismiss();
						}
					});
					alert.show();
				}
			});
		}
	}
}
