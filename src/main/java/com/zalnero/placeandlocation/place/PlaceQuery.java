/*
 * Asks for the places within radius meters of a location, sent as JSON fields.
 */
package com.zalnero.placeandlocation.place;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;

/**
 * A query for the places within radius meters of a location.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaceQuery {
	/**
	 * May lack any point; containsAtLeastOnePoint tells whether it has one.
	 */
	public ExtendedLocation currentLocation;
	/**
	 * In meters; 0 when the JSON omits it.
	 */
	public float radius;
	public String lnscompatibility;
}
