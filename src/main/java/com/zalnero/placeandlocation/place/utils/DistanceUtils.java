package com.zalnero.placeandlocation.place.utils;

import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.EFuzzyPlaceDistance;
import com.zalnero.placeandlocation.place.EPlaceType;
import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.Comparator;

/**
 * Distances between locations, rounded the way the app shows them.
 */
public class DistanceUtils {

	/** coarse areas are taken to reach this far around their centre */
	static final float COARSE_AREA_RADIUS = 5000;

	/** a distance in meters (-1 when unknown) and its rounded text, e.g. "250 m" or "2.5 km" */
	public static class FuzzifiedDistance {
		public float meters;
		public String distanceString;
	}

	/**
	 * Below 50 m the text is "< 50 m", below 1 km it is rounded to 50 m, below 10 km to 0.1 km and
	 * beyond to whole kilometers. When either location has no point the text is empty.
	 */
	public static FuzzifiedDistance fuzzyDistanceTo(ExtendedLocation from, ExtendedLocation to) {
		FuzzifiedDistance fuzzy = new FuzzifiedDistance();
		if (from == null || to == null || !from.containsAtLeastOnePoint() || !to.containsAtLeastOnePoint()) {
			fuzzy.meters = -1;
			fuzzy.distanceString = "";
			return fuzzy;
		}
		float d = from.distanceTo(to);
		fuzzy.meters = d;
		if (d < 50) {
			fuzzy.distanceString = "< 50 m";
		} else if (d < 1000) {
			fuzzy.distanceString = (Math.round(d / 50) * 50) + " m";
		} else if (d < 10000) {
			fuzzy.distanceString = (Math.round(d / 100) / 10.0) + " km";
		} else {
			fuzzy.distanceString = Math.round(d / 1000) + " km";
		}
		return fuzzy;
	}

	/** orders places by their nearest centre to the location; places without a centre come last */
	public static class PlaceVortexDistanceComparator implements Comparator<PlaceEntity> {

		private final ExtendedLocation location;

		public PlaceVortexDistanceComparator(ExtendedLocation location) {
			this.location = location;
		}

		@Override
		public int compare(PlaceEntity a, PlaceEntity b) {
			return Float.compare(distance(a), distance(b));
		}

		private float distance(PlaceEntity place) {
			float d = place.locationAggregate == null ? -1 : place.locationAggregate.shortestDistanceBasedOngeoPoints(location);
			return d < 0 ? Float.MAX_VALUE : d;
		}
	}

	/**
	 * @return how near the location is to the place's nearest centre: within 20 m likely at it, then
	 *         really near (50 m), near (100 m, 250 m), around (500 m) and in the area beyond. A coarse
	 *         area holds the location within 5 km, beyond that it is a huge area. NA without a
	 *         distance.
	 */
	public static EFuzzyPlaceDistance getFuzzydistanceToPlace(PlaceEntity place, ExtendedLocation location) {
		float meters = place.locationAggregate == null ? -1 : place.locationAggregate.shortestDistanceBasedOngeoPoints(location);
		if (meters < 0) {
			return EFuzzyPlaceDistance.NA;
		}
		if (EPlaceType.COARSEAREA.equals(place.type)) {
			return meters <= COARSE_AREA_RADIUS ? EFuzzyPlaceDistance.IN_AROUNDAREA : EFuzzyPlaceDistance.IN_HUGE_AREA;
		}
		if (meters <= 20) {
			return EFuzzyPlaceDistance.LIKELY_AT;
		} else if (meters <= 50) {
			return EFuzzyPlaceDistance.REALLY_NEAR;
		} else if (meters <= 100) {
			return EFuzzyPlaceDistance.NEAR_100;
		} else if (meters <= 250) {
			return EFuzzyPlaceDistance.NEAR;
		} else if (meters <= 500) {
			return EFuzzyPlaceDistance.AROUND;
		}
		return EFuzzyPlaceDistance.IN_AROUNDAREA;
	}
}
