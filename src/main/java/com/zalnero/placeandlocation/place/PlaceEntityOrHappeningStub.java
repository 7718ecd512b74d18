package com.zalnero.placeandlocation.place;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The place of a WorldAnnotation as stored with it: the place's guid and the name used for it.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaceEntityOrHappeningStub {
	public String guid;
	public String usedName;
	public EPlaceType type;

	public boolean hasGuid() {
		return guid != null && !guid.equals("");
	}
}
