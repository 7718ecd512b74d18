/*
 * Describes one Wi-Fi network from a scan as plain JSON fields.
 */
package com.zalnero.placeandlocation.locationdatatypes.wifi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One Wi-Fi network seen by a scan.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WifiInformation {
	/**
	 * ExtendedLocationAggregate compares networks by this value alone, so two scans share a
	 * network only when their bssid strings are equal.
	 */
	public String bssid;
	public String ssid;
	public int signalDb;
	public int frequency;
	public boolean isConnected;
}
