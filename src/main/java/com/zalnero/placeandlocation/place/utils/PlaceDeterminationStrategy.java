package com.zalnero.placeandlocation.place.utils;

import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.EPlaceOrHappeningSelectionType;
import com.zalnero.placeandlocation.place.EPlaceType;
import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.List;

/**
 * Picks the place a location is most likely at: the nearest place that is not a coarse area, else
 * the nearest coarse area.
 */
public class PlaceDeterminationStrategy {

	/** @return the suggestion, or null when no place has a distance to the location */
	public static SelectedPlaceSuggestions computeBestSuggestPlaces(ExtendedLocation location, List<PlaceEntity> places) {
		PlaceEntity nearest = null;
		float nearestDistance = -1;
		boolean nearestIsCoarse = true;
		for (PlaceEntity place : places) {
			if (place == null || place.locationAggregate == null) {
				continue;
			}
			float d = place.locationAggregate.shortestDistanceBasedOngeoPoints(location);
			if (d < 0) {
				continue;
			}
			boolean coarse = EPlaceType.COARSEAREA.equals(place.type);
			// a place beats a coarse area; among equals the nearer wins
			if (nearest == null || (nearestIsCoarse && !coarse) || (nearestIsCoarse == coarse && d < nearestDistance)) {
				nearest = place;
				nearestDistance = d;
				nearestIsCoarse = coarse;
			}
		}
		if (nearest == null) {
			return null;
		}
		SelectedPlaceSuggestions suggestion = new SelectedPlaceSuggestions();
		suggestion.selectedplace = nearest;
		suggestion.selectionkind = EPlaceOrHappeningSelectionType.AUTO_SELECTED_BY_APPLICATION;
		suggestion.distance = DistanceUtils.getFuzzydistanceToPlace(nearest, location);
		return suggestion;
	}
}
