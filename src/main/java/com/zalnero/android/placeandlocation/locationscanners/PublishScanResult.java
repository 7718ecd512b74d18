package com.zalnero.android.placeandlocation.locationscanners;

import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.placeandlocation.locationdatatypes.wifi.WifiScanResult;

/**
 * Helper interface to publish wifi scan results
 *
 */
public interface PublishScanResult{

	/**
	 * 
	 * @param scan WifiScanResult the satandart wifi access points and relative signal measurements
	 * @param updateType
	 * 		  type of the update
	 */
	void receiveWifiScanResult(WifiScanResult scan, ELocationUpdateType updateType);
	
}
