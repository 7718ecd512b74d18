package com.zalnero.placeandlocation.place;

/**
 * How near a place is, from being at it to lying in a wide area around.
 */
public enum EFuzzyPlaceDistance {
	AT_APPROVED, LIKELY_AT, REALLY_NEAR, NEAR, NEAR_100, AROUND, IN_AROUNDAREA, IN_HUGE_AREA, NA
}
