package com.zalnero.placeandlocation.place;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;

/**
 * Tells the server that the user chose a place, and where the user was.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaceOrHappeningUsed {
	public String placeGuid;
	public ExtendedLocation currentUserLocation;
	public EPlaceOrHappeningSelectionType placeSelectionType;
}
