/*
 * Groups the networks of one Wi-Fi scan with the time it was taken, read and written as JSON
 * fields.
 */
package com.zalnero.placeandlocation.locationdatatypes.wifi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi networks of one scan.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WifiScanResult {
	public long timeStamp;
	/**
	 * Starts empty, so the similarity count in ExtendedLocationAggregate can iterate a fresh scan
	 * without a null check.
	 */
	public List<WifiInformation> networksAroundMe = new ArrayList<WifiInformation>();
}
