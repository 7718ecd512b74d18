/*
 * Declares the place calls: creating a place or happening, reporting one as used, and searching
 * for near places.
 */
package com.zalnero.android.serverapi.api.client;

import com.zalnero.placeandlocation.place.NearPlaces;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationRequest;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationResponse;
import com.zalnero.placeandlocation.place.PlaceOrHappeningUsed;
import com.zalnero.placeandlocation.place.PlaceOrHappeningUsedResponse;
import com.zalnero.placeandlocation.place.PlaceQuery;

public interface PlacesAPI 
{
	/**
	 * InvalidPlaceException extends IllegalArgumentException, so this throws clause and the next
	 * one do not force callers to catch it.
	 */
	public PlaceOrHappeningCreationResponse createPlace(PlaceOrHappeningCreationRequest stapp) throws InvalidPlaceException;
	public PlaceOrHappeningUsedResponse postPlaceUsed(PlaceOrHappeningUsed stappid) throws InvalidPlaceException;
	public NearPlaces searchNearPlaces(PlaceQuery maxdistance);
}
