/*
 * Stand-in for com.github.amlcurran.showcaseview.ShotStateStore in the changed form the app calls
 * (with the static hasSingleShot): remembers, in the app's settings, which single-shot showcases
 * were shown.
 */
package com.github.amlcurran.showcaseview;

import android.content.Context;
import android.content.SharedPreferences;

public class ShotStateStore {

	static final String PREFS_SHOWCASE_INTERNAL = "showcase_internal";

	private final Context context;

	public ShotStateStore(Context context) {
		this.context = context;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_SHOWCASE_INTERNAL, Context.MODE_PRIVATE);
	}

	/** @return whether the showcase with this id was shown already */
	public static boolean hasSingleShot(Context context, long shotId) {
		return prefs(context).getBoolean("hasShot" + shotId, false);
	}

	static void storeSingleShot(Context context, long shotId) {
		prefs(context).edit().putBoolean("hasShot" + shotId, true).commit();
	}

	/** shows every showcase once more */
	public void clearStored() {
		prefs(context).edit().clear().commit();
	}
}
