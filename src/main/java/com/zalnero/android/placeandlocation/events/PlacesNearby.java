/*
 * Event carrying nearby places. The list starts empty rather than null.
 */
package com.zalnero.android.placeandlocation.events;

import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.ArrayList;
import java.util.List;

public class PlacesNearby 
{
	public List<PlaceEntity> nearPlaces=new ArrayList<PlaceEntity>();
}
