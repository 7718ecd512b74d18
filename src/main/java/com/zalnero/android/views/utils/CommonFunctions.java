package com.zalnero.android.views.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.views.fullscreenworldannotation.FullscreenWorldannotationWrapper;
import com.zalnero.worldannotation.WorldAnnotation;

public class CommonFunctions {
	/**
	 * Asks the user to confirm and then deletes the provided worldAnnotation. After confirming, the provided dialogToDismiss is dismissed. If dialogToDismiss is null, the opened
	 * fullscreen worldannotation (shown from FullscreenWorldAnnotationWrapper) is closed instead.
	 * 
	 * @param worldAnnotation
	 */
	public static void deleteWorldAnnotation(final WorldAnnotation worldAnnotation, final Dialog dialogToDismiss) {
		AlertDialog.Builder builder;
		// Below API 14 the builder is left unthemed. From API 14 on, the app dialog style is
		// applied.
		if (Build.VERSION.SDK_INT < 14) {
			builder = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
		}
		else {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(
					MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
		}
		// Cancel has an empty handler, and the alert closes itself without deleting.
		builder.setTitle(R.string.infotitle)
				.setMessage(R.string.delete_stapp_question)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(@SuppressWarnings("unused") final DialogInterface infoDialog, @SuppressWarnings("unused") final int which) {
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// The delete runs on the executor, off the UI thread. The dialog closes right
					// away without waiting for it.
					@Override
					public void onClick(DialogInterface infoDialog, @SuppressWarnings("unused") final int which) {
						// Delete the worldannotation on the executor
						MainApplication.getExecutor().execute(new DeleteWorldAnnotationRunnable(worldAnnotation));
						if (dialogToDismiss != null) {
							dialogToDismiss.dismiss();
						}
						else {
							FullscreenWorldannotationWrapper.closeOpenedFullscreenWorldAnnotation();
						}
					}
				})
				.show();
	}
}
