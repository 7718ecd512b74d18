package com.zalnero.placeandlocation.place.utils;

import com.zalnero.placeandlocation.place.EFuzzyPlaceDistance;
import com.zalnero.placeandlocation.place.EPlaceOrHappeningSelectionType;
import com.zalnero.placeandlocation.place.PlaceEntity;

/**
 * The place suggested for a location, how near it is, and who chose it.
 */
public class SelectedPlaceSuggestions {
	public EFuzzyPlaceDistance distance;
	public EPlaceOrHappeningSelectionType selectionkind;
	public PlaceEntity selectedplace;
}
