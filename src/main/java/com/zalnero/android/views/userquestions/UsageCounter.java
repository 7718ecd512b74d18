/*
 * Counts app uses in private shared preferences and, from the fifth counted use on, may schedule
 * the invite-friends dialog on the main thread six seconds later. Boolean flags in the same
 * preferences gate three prompt stages, and getusageTimes reads the counter back from the same
 * file.
 */
package com.zalnero.android.views.userquestions;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zalnero.android.MainApplication;

public class UsageCounter {
	/**
	 * Mode 0 is Context.MODE_PRIVATE, and getusageTimes opens this same file by name, so both see
	 * one counter.
	 */
	private static final SharedPreferences internal = MainApplication.getAppContext().getSharedPreferences(
			"com.zalnero.android.app", 0);

	private static final String usageTimes = "usageTimes";

	static Handler mHandler = new Handler(Looper.getMainLooper());

	static public void incrementUsage(final Activity activity) {
		try {
			int usage = internal.getInt(usageTimes, 0);
			usage++;
			internal.edit().putInt(usageTimes, usage).commit();

			// While askInvitefriendsshown is false, the first branch wins on every call above
			// four; this method never sets that flag, only writeAskInvitefriendsShown does, and
			// the later stages wait for it. Example: usage 30 with the first flag set and stage
			// two unset takes stage two and marks it. Usage 60 with stage two still unset also
			// takes stage two, so stage three waits for a later call.
			if (usage > 4) {
				if (!internal.getBoolean(askInvitefriendsshown, false)) {
					// setup an handler that shows the
					// showAskInviteFriends dialog after 6 seconds
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							InviteDialog.showAskInviteFriends(activity);
						}
					}, 6000);
				}
				else if (usage > 25 && !internal.getBoolean(askInvitefriendsshown2, false)) {
					// setup an handler that shows the
					// showAskInviteFriends dialog after 6 seconds
					internal.edit().putBoolean(askInvitefriendsshown2, true).commit();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							InviteDialog.showAskInviteFriends(activity);
						}
					}, 6000);
				}
				else if (usage > 50 && !internal.getBoolean(askInvitefriendsshown3, false)) {
					// setup an handler that shows the
					// showAskInviteFriends dialog after 6 seconds
					internal.edit().putBoolean(askInvitefriendsshown3, true).commit();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							InviteDialog.showAskInviteFriends(activity);
						}
					}, 6000);
				}
			}
		}
		catch (Exception e) {
			// Failures are printed and swallowed, so the caller never sees an exception.
			e.printStackTrace();
		}
	}

	static private void showAskFeedback(final Activity activity) {

	}

	public static int getusageTimes() {
		SharedPreferences internal = MainApplication.getAppContext().getSharedPreferences(
				"com.zalnero.android.app", 0);
		return internal.getInt(usageTimes, 0);
	}

	/*
	 * Marks the invite friends question as shown.
	 */
	public static void writeAskInvitefriendsShown() {
		try {
			internal.edit().putBoolean(askInvitefriendsshown, true).commit();
		}
		catch (Exception e) {}

	}

	public static void writeAskInviteFriendsClicked() {
		try {
			internal.edit().putBoolean(askInvitefriendsclicked, true).commit();
		}
		catch (Exception e) {}

	}

	private static final String askInvitefriendsclicked = "askInvitefriendsclicked";
	private static final String askInvitefriendsshown = "askInvitefriendsshown";
	private static final String askInvitefriendsshown2 = "askInvitefriendsshown2";
	private static final String askInvitefriendsshown3 = "askInvitefriendsshown3";

	private static final String askFeedbackdone = "askFeedbackdone";

}
