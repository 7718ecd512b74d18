package com.zalnero.android.placeandlocation.openstreetmaps;

import android.content.Context;

import com.zalnero.android.MainApplication;

/**
 * Translates OpenStreetMap tag values (amenity=restaurant, cuisine=italian, ...) and other names
 * into the user's language through the app's string resources of the same name.
 */
public class OSMTranslationAndFormattingUtil {

	/** @return the string resource named like the value (lower case, '_' for other signs), or the value itself */
	public static String getStringResourceByName(String name) {
		Context context = MainApplication.getAppContext();
		String resourceName = name.trim().toLowerCase().replaceAll("[^a-z0-9_]", "_");
		int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
		return id == 0 ? name : context.getString(id);
	}
}
