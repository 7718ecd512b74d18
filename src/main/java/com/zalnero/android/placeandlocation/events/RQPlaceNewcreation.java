package com.zalnero.android.placeandlocation.events;

import com.zalnero.android.events.ApplicationEvent;
import com.zalnero.placeandlocation.place.PlaceOrHappeningCreationRequest;

/**
 * Request event: create the place the user entered.
 */
public class RQPlaceNewcreation extends ApplicationEvent {

	public PlaceOrHappeningCreationRequest request;

}
