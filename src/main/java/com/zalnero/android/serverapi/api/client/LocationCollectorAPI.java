/*
 * Declares one call that posts a location update; RevealAPI.getLocationCollectorAPI returns it.
 */
package com.zalnero.android.serverapi.api.client;

import com.zalnero.placeandlocation.locationdatatypes.LocationUpdateNotification;

public interface LocationCollectorAPI 
{
	public void postLocationUpdate(LocationUpdateNotification locationdata);
}
