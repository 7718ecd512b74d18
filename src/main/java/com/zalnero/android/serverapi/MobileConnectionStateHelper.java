package com.zalnero.android.serverapi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zalnero.android.MainApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helps to determine the current mobile device connection state 
 *
 */
public class MobileConnectionStateHelper
{
	/**
	 * Enables the HIPRI mobile network feature unless wifi is connected or connecting.
	 * 
	 */
	public static void enableHPRIMobildWakeup()
	{
		// Any exception here is swallowed, so callers
		// get no sign whether HIPRI was requested.
		try {
			ConnectivityManager connmgr = MainApplication.getConnectivityManager();
			NetworkInfo mobile = connmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean mobileConnected = mobile != null && mobile.isConnectedOrConnecting();

			// HIPRI is requested only while wifi is neither connected nor connecting.
			if (!mobileConnected) {
				connmgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,"enableHIPRI");
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Detect Airplane Mode enabled
	 * 
	 * @return true if enabled.
	 */
	public static boolean isAirplaneModeOn() {
		// Starts as true so a failed settings read reports airplane mode on, which makes
		// isTurnOnMobileDataIfAllowed return false.
		boolean isAirplaneModeOn = true;
		try {
			isAirplaneModeOn = Settings.System.getInt(MainApplication.getAppContext().getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAirplaneModeOn;
	}
	
	/**
	 * Turns mobile data on through the hidden setter, then requests HIPRI. HIPRI is requested only
	 * if the reflective call did not throw; every failure is swallowed.
	 */
	public static void ensureAndroidUsesMobile()
	{
		try {
			// hidden API, so it has to be called via reflection
			final Method setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			setMobileDataEnabledMethod.setAccessible(true);
			
	        final ConnectivityManager conman = MainApplication.getConnectivityManager();
			setMobileDataEnabledMethod.invoke(conman, true);
			
			enableHPRIMobildWakeup();
		} 
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Checks whether mobile data may be used.
	 * It is not allowed when:
	 * 	- Airplane mode is on
	 *  - Mobile data is disabled
	 *  - The device is roaming and data roaming is disabled
	 * @return true if allowed.
	 */
	public static boolean isTurnOnMobileDataIfAllowed() {
		// Stays false on any exception, so an unreadable state means mobile data is not allowed.
		boolean enabled = false;
		try {
			if (!isAirplaneModeOn()) {
				boolean ismobileDataEnabled = isMobileDataEnabled();
				if (ismobileDataEnabled) {
					boolean isdeviceCurrentlyRoaming = isDeviceCurrentRoaming();
					if (ismobileDataEnabled && !isdeviceCurrentlyRoaming) { //NO roaming
						enabled = true;
					} else {
						// Roaming so need also to check responsible setting.
						boolean isroamingenabled = isDataRoamingEnabled();
						// Reaching this branch means the device is roaming, so the data roaming
						// setting alone decides.
						if (isdeviceCurrentlyRoaming && isroamingenabled) {
							enabled = true;
						}
					}
				}
			}
		} catch (Exception e) {}
		
		return enabled;
	}
	
	/**
	 * Determine the mobile data enabled
	 * 
	 * @return true if it is enabled
	 */
	private static boolean isMobileDataEnabled(){
		// Stays false when the hidden getter cannot be found or called.
		boolean mobileDataEnabled = false; // Assume disabled
	    try {
	        final ConnectivityManager cm = MainApplication.getConnectivityManager();
	        // getDeclaredMethod searches only this exact class, not its superclasses.
	        Class<?> cmClass = Class.forName(cm.getClass().getName());

			final Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			mobileDataEnabled = (Boolean) method.invoke(cm); // get the setting for "mobile data"
	    } 
	    catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	    
	    return mobileDataEnabled;
	}
	
	/**
	 * Determine the Data roaming option
	 * 
	 * @return true if enabled.
	 */
	private static boolean isDataRoamingEnabled() {
		boolean isdataroamingenabled = false;
		try {
			int rmode = Settings.Secure.getInt(MainApplication.getAppContext().getContentResolver(), Settings.Secure.DATA_ROAMING);		
			// Only the value 1 counts as enabled; a missing setting also yields false.
			if (rmode == 1) {
				isdataroamingenabled = true;
			}
		} 
		catch (Settings.SettingNotFoundException e) {
			isdataroamingenabled = false;
		}
		return isdataroamingenabled;
	}
	
	/**
	 * Determine is the device is roaming right now
	 * 
	 * @return true if roaming now.
	 */
	private  static boolean isDeviceCurrentRoaming() {
		boolean isDeviceCurenntlyRoaming = false;
		// Check whether any of the network interfaces is roaming
		ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first network reporting roaming decides; a null array or null entries are skipped.
		NetworkInfo[] ni = cm.getAllNetworkInfo();
		if (ni != null) {
			for (NetworkInfo network : ni) {
				if (network != null) {
					if (network.isRoaming()) {
						return true; // The first we find we know we are
										// roaming
					}
				}
			}
		}

		// Falls back to the telephony roaming flag when no network reported roaming.
		TelephonyManager telephony = (TelephonyManager) MainApplication.getAppContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony.isNetworkRoaming()) {
			isDeviceCurenntlyRoaming = true;
		}

		return isDeviceCurenntlyRoaming;
	}
}
