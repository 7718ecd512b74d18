/*
 * Empty marker event signalling that a place update has finished.
 */
package com.zalnero.android.placeandlocation.events;

public class PlaceUpdateFinished 
{
}
