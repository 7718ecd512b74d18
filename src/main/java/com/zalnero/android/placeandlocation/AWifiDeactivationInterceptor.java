/*
 * An AspectJ around advice wraps the private autoDeactivateWifi method of WifiScanner and decides
 * whether that method actually runs. The method runs directly in three cases: a remembered
 * decision exists together with the setting to deactivate even when connected, the wall-free test
 * result is false, or no activity is active. Otherwise it runs only when no Wi-Fi network is
 * connected or connecting. When Wi-Fi is connected and no decision is remembered, the user is
 * asked through a popup instead. The connection check walks every network info the connectivity
 * manager reports.
 */
package com.zalnero.android.placeandlocation;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnero.android.MainApplication;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.userquestions.DisconnectFromWifiQuestion;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class AWifiDeactivationInterceptor
{
	@Pointcut("execution(private * com.zalnero.android.placeandlocation.locationscanners.WifiScanner.autoDeactivateWifi())")
	private void autoWifiDeactivation()
	{
	}

	@Around("autoWifiDeactivation()")
	public Object wifiDeactivationInterceptor(ProceedingJoinPoint joinPoint) throws Throwable
	{
		// Stays null whenever the wrapped method is skipped, so the caller gets null back.
		Object result=null;
		// Since && binds tighter than ||, this reads as (remembered &&
		// deactivate-even-when-connected) || !wall-free || !activity-active.
		if (MainApplication.isRememberWifiONOFFDecisionExisting()&&MainApplication.deactivateWifiEvenWhenConnected()||!AndroidZalneroAPIHelper.getRevealAPI().getIsWifiWallFreeTestResult()||!MainApplication.isActivityActive())
		{
			result = joinPoint.proceed();
		}
		else
		{
			try {
				// If Wi-Fi is connected and a decision is remembered but not set to deactivate,
				// neither branch below runs, so nothing happens at all.
				if (hasWifiNetworkConnection() == false)
				{
					result = joinPoint.proceed();
				}
				else if (!MainApplication.isRememberWifiONOFFDecisionExisting())
				{
					// connected to a wifi network: ask the user instead of deactivating it
					DisconnectFromWifiQuestion.popupShouldWifibeDisconnected();
				}
			} catch (Throwable e) {
				// In this branch any Throwable from proceed or the popup is only printed, so the
				// caller never sees it; in the first branch it propagates.
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean hasWifiNetworkConnection()
	{
		boolean inWifiNetwork = false;

		// Returns false without asking the system when the service's static instance is null.
		if (RevealPlaceAndLocationService.thisclass != null) {

			ConnectivityManager cm = MainApplication.getConnectivityManager();

			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			if (netInfo != null)
				for (NetworkInfo ni : netInfo) {
					// The type name is compared case-insensitively against "WIFI", and the first
					// connected-or-connecting match ends the loop.
					if (ni!=null) if(ni.getTypeName()!=null)
					if (ni.getTypeName().equalsIgnoreCase("WIFI"))
						if (ni.isConnectedOrConnecting()) {
							inWifiNetwork = true;
							break;
						}
				}
		}
		return inWifiNetwork;

	}

}
