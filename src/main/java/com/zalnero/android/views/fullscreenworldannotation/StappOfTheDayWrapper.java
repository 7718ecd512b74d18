/*
 * Loads the most recent top world annotation and shows it in a full-screen view styled as the
 * Stapp of the Day. loadStappOfTheDay first shows a blocking dialog, then runs the server call on
 * the app executor. It posts both the display step and the dialog dismissal to the main-thread
 * handler, because views, dialogs and toasts must be touched on the UI thread. A failed call or a
 * null result ends in a long error toast instead.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.utils.BlockingDialog;
import com.zalnero.worldannotation.WorldAnnotation;

public class StappOfTheDayWrapper {

	/**
	 * Bound to the main looper and shared by every method here, so work running on executor
	 * threads can hand UI steps to the UI thread.
	 */
	protected static Handler mHandler = new Handler(Looper.getMainLooper());

	public static void loadStappOfTheDay() {

		final Dialog dialog = BlockingDialog.showBlockingDialog(3);
		MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					final WorldAnnotation wa = AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().getLastTopWorldStapp();

					// The display runnable is posted before the dismissal runnable, so the main
					// thread runs them in that order.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							StappOfTheDayWrapper.showStappOfTheDay(wa);

						}
					});

					dismissBlockingDialog(dialog);

				} catch (Exception e) {
					// On failure the dialog is dismissed first and the error toast is shown after
					// it.
					dismissBlockingDialog(dialog);
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(MainApplication.getAppContext(), R.string.stapp_of_the_day_cant_loaded, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		});
	}

	// --------------------------------------------------------- HELPER

	static void showStappOfTheDay(WorldAnnotation wa) {
		// A null result gets the same toast as a failed request.
		if (wa != null) {
			FullScreenWorldAnnotation fullScreenWa = new FullScreenWorldAnnotation(wa, 0);
			// Hides the date and replaces the title, header colour and left icon, which sets this
			// view apart from a normal full-screen annotation.
			fullScreenWa.annotationDate.setVisibility(View.GONE);
			fullScreenWa.headerTitle.setText(MainApplication.getAppContext().getString(R.string.stapp_of_the_day).toUpperCase());
			fullScreenWa.popup_worldannotation_header.setBackgroundColor(MainApplication.getAppContext().getResources().getColor(R.color.zalnero_blue));

			fullScreenWa.header_fullscreen_left_button.setImageResource(R.drawable.ic_action_stappoftheday);
		} else {
			Toast.makeText(MainApplication.getAppContext(), R.string.stapp_of_the_day_cant_loaded, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Posts the dismissal so it can be called from an executor thread; a null dialog is tolerated.
	 */
	static void dismissBlockingDialog(final Dialog dialog) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog != null)
					dialog.dismiss();
			}
		});
	}
}
