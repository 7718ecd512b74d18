/*
 * Event object whose precision field stays 0 until a sender sets it.
 */
package com.zalnero.android.placeandlocation.events;

public class LocationLikelyFound 
{
	public int precision=0;

}
