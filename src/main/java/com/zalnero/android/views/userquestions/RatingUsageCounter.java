package com.zalnero.android.views.userquestions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;

/**
 * Counts app starts for the rating question: from the 10th start on, the user is asked once to rate
 * the app or to send feedback.
 */
public class RatingUsageCounter {

	private static final String PREFS = "com.zalnero.android.app";
	private static final String ratingUsageTimes = "ratingUsageTimes";
	private static final String askRatingShown = "askRatingShown";
	static final int ASK_AFTER_STARTS = 10;

	static Handler mHandler = new Handler(Looper.getMainLooper());

	private static SharedPreferences prefs() {
		return MainApplication.getAppContext().getSharedPreferences(PREFS, 0);
	}

	/** counts one more start; past the threshold the rating question shows 8 seconds later, once */
	public static void incrementUsage(final Activity activity) {
		int usage = prefs().getInt(ratingUsageTimes, 0) + 1;
		prefs().edit().putInt(ratingUsageTimes, usage).commit();
		if (usage >= ASK_AFTER_STARTS && !prefs().getBoolean(askRatingShown, false)) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing()) {
						return;
					}
					try {
					new AlertDialog.Builder(activity).setTitle(R.string.rating_question_title).setMessage(R.string.rating_question)
							.setPositiveButton(R.string.rating_rate, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									gotoPlayStore();
								}
							}).setNeutralButton(R.string.rating_feedback, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									giveFeedbackViaEmail();
								}
							}).setNegativeButton(R.string.cancel, null).show();
						prefs().edit().putBoolean(askRatingShown, true).commit();
					} catch (WindowManager.BadTokenException e) {
						// the activity's window is gone; the question is asked on a later start
					}
				}
			}, 8000);
		}
	}

	/** opens an e-mail to the app's feedback address */
	public static void giveFeedbackViaEmail() {
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + MainApplication.getAppContext().getString(R.string.feedback_mail)));
		mail.putExtra(Intent.EXTRA_SUBJECT, MainApplication.getAppContext().getString(R.string.feedback_subject));
		MainApplication.getCurrentActivityAppContext().startActivity(Intent.createChooser(mail, MainApplication.getAppContext().getString(R.string.send_mail)));
	}

	/** opens the app's page in the app store, or on the web without a store */
	public static void gotoPlayStore() {
		String packageName = MainApplication.getAppContext().getPackageName();
		Activity activity = MainApplication.getCurrentActivityAppContext();
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
