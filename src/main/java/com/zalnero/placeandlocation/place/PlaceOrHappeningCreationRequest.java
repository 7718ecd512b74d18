package com.zalnero.placeandlocation.place;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocationAggregate;

/**
 * A user's request to create a place with the name entered, where the user is. The client side
 * guid matches the server's response to this request.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaceOrHappeningCreationRequest {
	public String userEnteredName;
	public ExtendedLocation extendedLocation;
	public EPlaceOrHappeningSelectionType placeSelectionType;
	public String tmpCreationRequestClientSideGUID;
	/** the guid of the created place, once known */
	public String entityGuid;

	/** a name and a location with a point are needed */
	public boolean isValid() {
		return userEnteredName != null && userEnteredName.trim().length() > 0 && extendedLocation != null
				&& extendedLocation.containsAtLeastOnePoint();
	}

	/** @return the place as requested, not yet confirmed by the server */
	public PlaceEntity getPlaceEntityForRequest() {
		PlaceEntity place = new PlaceEntity();
		place.guid = entityGuid;
		place.name = userEnteredName;
		place.type = EPlaceType.NORMAL_PLACE;
		place.isPending = true;
		place.locationAggregate = new ExtendedLocationAggregate();
		if (extendedLocation != null && extendedLocation.containsAtLeastOnePoint()) {
			place.locationAggregate.centers.add(extendedLocation.getBestPoint());
		}
		return place;
	}

	public PlaceEntityOrHappeningStub getCorrespondingEntityStubWithRequestGuid() {
		PlaceEntityOrHappeningStub stub = new PlaceEntityOrHappeningStub();
		stub.guid = entityGuid;
		stub.usedName = userEnteredName;
		return stub;
	}
}
