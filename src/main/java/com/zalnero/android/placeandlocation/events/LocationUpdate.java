/*
 * Event carrying one location scan result, which starts empty rather than null.
 */
package com.zalnero.android.placeandlocation.events;

import com.zalnero.android.placeandlocation.locationscanners.ClientLocationScanResult;

public class LocationUpdate {
	public ClientLocationScanResult location = new ClientLocationScanResult();
}
