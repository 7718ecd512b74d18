/*
 * Event reporting which location providers are active. areAllincative returns true only when both
 * the network flag and the GPS flag are false.
 */
package com.zalnero.android.placeandlocation.events;

public class LocationProviderInactiveEvent 
{

	public LocationProviderInactiveEvent(boolean isnetworkactive, boolean isgpsactive)
	{
		isNetworkActive=isnetworkactive;
		isGpsActive=isgpsactive;
	}
	
	
	public boolean isNetworkActive;
	public boolean isGpsActive;
	
	public boolean areAllincative()
	{
		return !isNetworkActive && !isGpsActive;
	}
	
}
