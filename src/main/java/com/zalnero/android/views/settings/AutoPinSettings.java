/*
 * Stores whether a zalnero the user posts gets pinned automatically, as one boolean in the app's
 * private shared preferences; the getter defaults to true when nothing was saved, and each setter
 * writes synchronously with commit().
 */
package com.zalnero.android.views.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.zalnero.android.MainApplication;

public class AutoPinSettings {

	/**
	 * Built once when the class loads, so MainApplication.getAppContext() must already return a
	 * context by the first call to any method here.
	 */
	final static SharedPreferences prefs = MainApplication.getAppContext().getSharedPreferences("com.zalnero.android.app", Context.MODE_PRIVATE);	
	private static String PROPERTY_AUTO_PIN_POSTED_ZALNERO = "autoPinZalneroOnPost";

	public static boolean isAutoPinOnPostEnabled() {
		return prefs.getBoolean(PROPERTY_AUTO_PIN_POSTED_ZALNERO, true);
	}
	
	public static void setAutoPinOnPost(boolean enabled) {
		Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_AUTO_PIN_POSTED_ZALNERO, enabled).commit();		
	}
	
    /**
     * Enables auto pinning of the zalnero that the user posted. 
     */
	public static void enableAutoPinOnPost() {
		Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_AUTO_PIN_POSTED_ZALNERO, true).commit();		
	}
	
	/**
	 * Disables auto pinning of the zalnero that the user posted. 
	 */
	public static void disableAutoPinOnPost() {
		Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_AUTO_PIN_POSTED_ZALNERO, false).commit();		
	}


	
}
