/*
 * Empty marker event requesting nearby streets.
 */
package com.zalnero.android.placeandlocation.events;

public class RQStreetsNearby 
{
}
