/*
 * Implements LocationListener by passing each of its four callbacks, with the same arguments, to
 * the listener given to the constructor.
 */
package com.zalnero.android.placeandlocation.locationscanners;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class ForwardingLocationListener implements LocationListener {

	/**
	 * Set once by the constructor; a null value would make every callback throw
	 * NullPointerException.
	 */
	private LocationListener forwardto;

	public ForwardingLocationListener(LocationListener l) {
		forwardto = l;
	}

	@Override
    public void onLocationChanged(Location location) {forwardto.onLocationChanged(location);}

	@Override
    public void onProviderDisabled(String provider) {forwardto.onProviderDisabled(provider);}

	@Override
    public void onProviderEnabled(String provider) {forwardto.onProviderEnabled(provider);}

	@Override
    public void onStatusChanged(String provider, int status, Bundle extras) {forwardto.onStatusChanged(provider, status, extras);}
}
