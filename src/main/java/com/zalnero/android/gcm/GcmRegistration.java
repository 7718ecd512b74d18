/*
 * Keeps this device's GCM registration ID and its notification preferences in one private
 * SharedPreferences file and reports them to the backend. The constructor checks Play Services,
 * then either loads a stored ID or registers with GCM on the calling thread when getRegistrationId
 * throws RegistrationNeededException. sendRegistrationIdToBackend bundles the ID with location,
 * time zone, stored range, usage data and app version. It retries on failure and records the
 * outcome, which LocationUpdateSubmitter reads to decide whether to send again. Static helpers
 * manage the notification counter and settings, and unregisterAndDelete clears the stored ID and
 * settings.
 */
package com.zalnero.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.userquestions.UsageCounter;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.notification.NotificationRegisterDTO;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class GcmRegistration {
	public final static String EXTRA_MESSAGE = "message";
	public final static String PROPERTY_LAST_SUBMISSION_SUCCESSFULL="lastSubmissionSuccessFull";
	public final static String PROPERTY_LAST_SUBMISSION_SUCCESSFULL_TIME="lastSubmissionSuccessFullTime";
	public final static String PROPERTY_REG_ID="registration_id";
	
	protected static final String PROPERTY_LASTGCMREGISTERDATE="last_gcm_registration";
	protected final static String PREF_NOTIFICATION_SETTINGS="notification_settings";
	protected static final String PREF_NOTIFICATION_COUNT = "notifications_count";
				
	protected String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private final static String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	AtomicInteger msgId = new AtomicInteger();
	/**
	 * Read once when the instance is created.
	 */
	Context context = MainApplication.getAppContext();
	
	SharedPreferences prefs;
    GoogleCloudMessaging gcm;
    /**
     * Set by the constructor from preferences or by registerInBackground; stays null when Play
     * Services are unavailable and no registration has succeeded.
     */
    String regid;

    
    public GcmRegistration() {
    	// When Play Services are missing, gcm and regid stay null, and sendRegistrationIdToBackend
    	// later registers lazily, creating gcm itself.
    	if (checkPlayServices()) {
    		gcm = GoogleCloudMessaging.getInstance(context);
			try {
				regid = getRegistrationId();
			} catch (RegistrationNeededException e) {
				registerInBackground();
			}
    	}
    }

    /**
     * Sends the registration ID together with the current location and the
     * notification settings to the backend, retrying up to three times.
     */
	public synchronized void sendRegistrationIdToBackend(ExtendedLocation currentlocation) {
		boolean success=false;
		// Up to three attempts. Success ends the loop by zeroing retries, and each exception
		// decrements it and sleeps 500 ms, so even the last failure waits before the outcome is
		// stored.
		int retries=3;		
		
		while (!success && retries!=0) {		
			UserNickname userNickname=null;
			try {
				// The nickname is included only for authenticated users; otherwise null is sent.
				if (AndroidZalneroAPIHelper.getAuthorisationChecker().hasRoleExceptionless(new AuthorisationTypes[] { AuthorisationTypes.AUTHENTICATED_USER })) {
					userNickname=AndroidZalneroAPIHelper.getUserData().userNickName;
				}
				
				NotificationRegisterDTO data=new NotificationRegisterDTO();
				data.location=currentlocation;
				data.clientTimeZone=TimeZone.getDefault();
				// readNotificationSettings writes defaults when settings are missing, so the first
				// send also seeds those keys.
				data.notificationRange=readNotificationSettings().notificationRange;
				data.lastTimeClientStarted=((MainApplication)MainApplication.getAppContext()).getLastTimeActivityStarted();
				data.userNickname=userNickname;
				data.timesClientStarted= UsageCounter.getusageTimes();
				data.clientVersion=getAppVersion();
				data.clientSDKVersion=Build.VERSION.SDK_INT;

				// A missing or empty ID triggers registration on this thread. If that fails, regid keeps its
				// prior value and the request is sent with it.
				if (regid == null || regid.equals("")) {
					registerInBackground();
				}
				data.regId=regid;

				boolean apiCallSuccess=AndroidZalneroAPIHelper.getRevealAPI().getNotificationRegistrationApi().registerNotificationUpdate(data);
				// A false result is turned into an exception so it takes the same retry path as a
				// thrown error.
				if (!apiCallSuccess) {
					throw new Exception("API call went wrong");
				}
				
				success=true;
				retries=0;
			} catch (Exception e) {
				Log.w("NotificationRegistration","error: "+e.getMessage());
				success=false;				
				retries--;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
				}
			}
		}
		// Stored so LocationUpdateSubmitter.submit sends again after a failed attempt.
		setLastSubmissionSuccessFull(success);
	}

    /**
     * Registers the application with GCM servers.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private synchronized void registerInBackground() {
    	String msg = "";
    	try {
    		// gcm is null when the constructor found Play Services unavailable.
    		if (gcm == null) {
    			gcm=GoogleCloudMessaging.getInstance(MainApplication.getAppContext());
    		}
    		// Blocks the calling thread until GCM returns an ID or throws IOException; on failure
    		// regid keeps its previous value and nothing is stored.
    		regid = gcm.register(SENDER_ID);
    		msg = "Device registered, registration ID=" + regid;

    		// Persist the regID - no need to register again.
    		storeRegistrationId(regid);
    	} catch (IOException ex) {
    		msg = "Error :" + ex.getMessage();
    	}
    	Log.i("GCM", msg);
    }
    
    /**
     * All keys are cleared in one commit only after unregister succeeds; an IOException from
     * unregister skips the clearing, so the stored ID and settings remain.
     */
    synchronized public static void unregisterAndDelete() {
    	String msg = "";
    	try {
    		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainApplication.getAppContext());
    		gcm.unregister();
    		msg = "Device unregistered";
    		
    		
    		final SharedPreferences prefs = getGCMPreferences();
    		int appVersion = getAppVersion();
    		Log.i("GCM", "Removing for unregistration regId on app version " + appVersion);
    		SharedPreferences.Editor editor = prefs.edit();
        	editor.remove(PROPERTY_REG_ID);
        	editor.remove(PROPERTY_APP_VERSION);
        	editor.remove(PREF_NOTIFICATION_COUNT);
	        editor.remove(PREF_NOTIFICATION_SETTINGS+"_vibrate");
    		editor.remove(PREF_NOTIFICATION_SETTINGS+"_light");
    		editor.remove(PREF_NOTIFICATION_SETTINGS+"_sound");
    		editor.remove(PREF_NOTIFICATION_SETTINGS+"_range");
    		editor.commit();

    	} catch (IOException ex) {
    		msg = "Error :" + ex.getMessage();
    	}
    	Log.i("GCM", msg);
    }
	public boolean wasLastSubmissionSuccessFull() {
		// Defaults to false when nothing was ever stored, so the first submit always sends.
		return getGCMPreferences().getBoolean(PROPERTY_LAST_SUBMISSION_SUCCESSFULL, false);
	}
	private void setLastSubmissionSuccessFull(boolean success ) {
		final SharedPreferences prefs = getGCMPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_LAST_SUBMISSION_SUCCESSFULL, success);
		editor.commit();
		// The time is written only on success, so it keeps the moment of the last successful send
		// across later failures.
		if (success)
		{
			editor.putLong(PROPERTY_LAST_SUBMISSION_SUCCESSFULL_TIME, System.currentTimeMillis());
			editor.commit();
		}
	}
	public static long getLastSubmissionSuccessFullTime() {
		final SharedPreferences prefs = getGCMPreferences();
		// Returns 0 when the last attempt failed or nothing was stored.
		if (prefs.getBoolean(PROPERTY_LAST_SUBMISSION_SUCCESSFULL, false))
			return prefs.getLong(PROPERTY_LAST_SUBMISSION_SUCCESSFULL_TIME,0l);
		else
			return 0l;
	}
	
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param regId registration ID
	 */
	public void storeRegistrationId(String regId) {
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion();
		Log.i("GCM", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// This timestamp drives the two-day expiry check in getRegistrationId.
		editor.putLong(PROPERTY_LASTGCMREGISTERDATE, System.currentTimeMillis());
		editor.commit();
	}

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices() {
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MainApplication.getAppContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            // The dialog is posted to the main looper because this may run on an executor thread;
            // the method returns false without waiting for the user.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, MainApplication.getCurrentActivityAppContext(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            } else {
                Log.w("GCM", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
	public String getRegistrationId() throws RegistrationNeededException {
		final SharedPreferences prefs = getGCMPreferences();
		// A missing key reads as the empty string and so asks for registration.
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length()<=0 || registrationId.equals("")) {
			Log.i("GCM","Registration not found.");
			throw new RegistrationNeededException();
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion) {
			Log.i("GCM","App version changed."); 
			throw new RegistrationNeededException();
		}
		
		// Defaults to 0 when no date is stored, which falls before the cutoff.
		Long lastGcmRegIdUpdate=prefs.getLong(PROPERTY_LASTGCMREGISTERDATE, 0);
		// re-register when the stored regId is older than two days
		long expirationTime=1000*60*60*24*2l;
		// For example, an ID saved three days ago is older than now minus two days, so
		// registration is requested again.
		if (lastGcmRegIdUpdate<(System.currentTimeMillis()-expirationTime)) {
			Log.i("GCM","regId might expired. Register in Background again");
			throw new RegistrationNeededException();				
		}
		
		return registrationId;
	}

	/**
	 * Every method here reads and writes this single private preferences file.
	 */
	protected static SharedPreferences getGCMPreferences() {
		final String SHARED_PREF_NAME="com.zalnero.android.gcm";
	    return MainApplication.getAppContext().getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
	}

	
	/**
	 * Plus 1 the notification count.
	 */
	protected static void setNotificationCountPlus1() {
		try
		{
			final SharedPreferences pref = getGCMPreferences();
			// Starts from 0 when no count is stored.
			int count=pref.getInt(PREF_NOTIFICATION_COUNT, 0);
			count++;
			pref.edit().putInt(PREF_NOTIFICATION_COUNT, count).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Resets the notification counter to 0.
	 */
	public static void resetNotificationCount() {
		try
		{
			final SharedPreferences pref = getGCMPreferences();
			pref.edit().putInt(PREF_NOTIFICATION_COUNT, 0).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected static int getNotificationCount() {
		// -1 is returned only if reading the preferences throws.
		int count=-1;
		try
		{
			final SharedPreferences pref = getGCMPreferences();
			count=pref.getInt(PREF_NOTIFICATION_COUNT, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	protected static int getAppVersion() {
		try {
			PackageInfo packageInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always resolve, so the failure is rethrown unchecked
			// rather than declared.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	public static NotificationSettings readNotificationSettings() {
		NotificationSettings settings=new NotificationSettings();
		try
		{
			final SharedPreferences pref = getGCMPreferences();

			// If any of vibrate, light or sound is missing, the defaults of a new
			// NotificationSettings are written and returned. The range key is not checked, so it
			// falls back to 20000 when absent.
			if (!pref.contains(PREF_NOTIFICATION_SETTINGS+"_vibrate") ||
					!pref.contains(PREF_NOTIFICATION_SETTINGS+"_light") ||
					!pref.contains(PREF_NOTIFICATION_SETTINGS+"_sound")) {
				saveNotificationSettings(settings);
			} else {
				settings.vibrate=pref.getBoolean(PREF_NOTIFICATION_SETTINGS+"_vibrate", true);
				settings.light=pref.getBoolean(PREF_NOTIFICATION_SETTINGS+"_light", true);
				settings.sound=pref.getBoolean(PREF_NOTIFICATION_SETTINGS+"_sound", true);
				settings.notificationRange=pref.getInt(PREF_NOTIFICATION_SETTINGS+"_range", 20000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return settings;
	}

	public static void saveNotificationSettings(NotificationSettings settings){
		try
		{
			final SharedPreferences pref = getGCMPreferences();
			// Each value has its own edit and commit, so a failure partway leaves the earlier keys
			// written.
			pref.edit().putBoolean(PREF_NOTIFICATION_SETTINGS+"_vibrate", settings.vibrate).commit();
			pref.edit().putBoolean(PREF_NOTIFICATION_SETTINGS+"_light", settings.light).commit();
			pref.edit().putBoolean(PREF_NOTIFICATION_SETTINGS+"_sound", settings.sound).commit();
			pref.edit().putInt(PREF_NOTIFICATION_SETTINGS+"_range", settings.notificationRange).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the registration again with the newest known location through forcesubmit, which skips
	 * submit's throttling, so the stored range goes out at once; nothing is sent without a current
	 * location.
	 */
	public static void updateRange() {
		MainApplication.getExecutor().execute(new Runnable(){
			@Override
			public void run() {
				try {
					LocationUpdate lu=RevealPlaceAndLocationService.getorRequestBestLastLocation();
					if (lu!=null && lu.location!=null && lu.location.currentlocation!=null) {
						LocationUpdateSubmitter.forcesubmit(lu);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}});
	}
}
