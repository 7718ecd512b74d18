/*
 * Wraps one device location for sending, serialized through its single field, with unknown JSON
 * properties ignored on reading.
 */
package com.zalnero.placeandlocation.locationdatatypes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A device location sent to the location collector.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationUpdateNotification {
	/**
	 * Stays null when the JSON has no location.
	 */
	public ExtendedLocation location;
}
