/*
 * Empty marker event requesting a place refinement.
 */
package com.zalnero.android.placeandlocation.events;

public class RQPlaceRefinement 
{
}
