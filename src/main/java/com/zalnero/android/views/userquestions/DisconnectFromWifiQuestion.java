/*
 * Asks the user on the main thread whether to keep using Wi-Fi or switch to mobile data, and can
 * remember the answer. The static disconnectquestionrunning flag stops new questions from being
 * posted while one is pending, and both buttons and the cancel listener clear it. Choosing mobile
 * turns off Wi-Fi through the location service. With the checkbox ticked, either choice is stored
 * through MainApplication.rememberDeactivateWifiWhenConnected.
 */
package com.zalnero.android.views.userquestions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;

public class DisconnectFromWifiQuestion
{
	private static final Handler	mHandler				= new Handler(Looper.getMainLooper());
	/**
	 * Set before the dialog is posted and cleared in each dialog callback; a call made while it is
	 * true does nothing.
	 */
	static boolean					disconnectquestionrunning	= false;

	public static void popupShouldWifibeDisconnected()
	{
		if (!disconnectquestionrunning)
		{
			disconnectquestionrunning = true;
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{

					AlertDialog.Builder builder;
					// Below API 14 the builder uses the plain activity context; from 14 on it is
					// wrapped with the Zalnero_Default_Dialog theme.
					if (Build.VERSION.SDK_INT < 14)
					{
						builder = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
					}
					else
					{
						builder = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
					}
					LayoutInflater inflater = LayoutInflater.from(MainApplication.getCurrentActivityAppContext());
					View alertview = inflater.inflate(R.layout.popup_wifiquestions_disconnectfromwifiquestion, null);
					final CheckBox remember = (CheckBox) alertview.findViewById(R.id.rememberdecision);
					builder.setTitle(R.string.wifi_question).setView(alertview)
							.setPositiveButton(R.string.wifi_usewifi, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									disconnectquestionrunning = false;
									if (remember.isChecked())
									{
										((MainApplication) MainApplication.getAppContext()).rememberDeactivateWifiWhenConnected(false);
									}
								}
							}).setNegativeButton(R.string.wifi_usemobile, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Wi-Fi is turned off before the flag is cleared and the choice is
							// stored.
							RevealPlaceAndLocationService.thisclass.deactivateWifi();
							disconnectquestionrunning = false;
							if (remember.isChecked())
							{
								((MainApplication) MainApplication.getAppContext()).rememberDeactivateWifiWhenConnected(true);
							}
							dialog.dismiss();
						}
					});
					final AlertDialog alert = builder.create();
					// Touching outside does not close the dialog, so it ends through a button or
					// through cancelling, which the listener below handles.
					alert.setCanceledOnTouchOutside(false);
					alert.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							disconnectquestionrunning = false;
							alert.dismiss();
						}
					});
					alert.show();
				}
			});
		}
	}
}
