/*
 * Result event for a place creation, keyed by the request's client-side GUID so callers can match
 * it to their request. Each constructor copies that GUID from the object it receives. Only the
 * response constructor also keeps the response. None of the three constructors sets e.
 */
package com.zalnero.android.placeandlocation.events;

import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationRequest;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationResponse;

public class PlaceCreationResult 
{
	public PlaceOrHappeningCreationResponse placeOrHappeningCreationResponse;
	public String clientSideRequestGuid;
	public Exception e;
	
	public PlaceCreationResult(PlaceOrHappeningCreationResponse response)
	{
		placeOrHappeningCreationResponse=response;
		clientSideRequestGuid=response.tmpCreationRequestClientSideGUID;
	}
	
	public PlaceCreationResult(PlaceOrHappeningCreationRequest request)
	{
		clientSideRequestGuid=request.tmpCreationRequestClientSideGUID;
	}
	
	public PlaceCreationResult(RQPlaceNewcreation request)
	{
		// Reads the GUID through the wrapped request field.
		clientSideRequestGuid=request.request.tmpCreationRequestClientSideGUID;
	}
}
