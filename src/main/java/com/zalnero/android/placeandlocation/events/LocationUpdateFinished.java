/*
 * Empty marker event signalling that a location update has finished.
 */
package com.zalnero.android.placeandlocation.events;

public class LocationUpdateFinished {
}
