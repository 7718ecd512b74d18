/*
 * Empty marker event signalling that a place and location update has started.
 */
package com.zalnero.android.placeandlocation.events;

public class PlaceAndLocationUpdateStarted 
{
}
