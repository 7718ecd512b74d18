package com.zalnero.android.placeandlocation;

/**
 * MIN_RANGE_FOR_PLACE_SUGGESTIONS is both the movement threshold and half the minimum query
 * radius.
 */
public class PlaceRetrieverAndSelectorConstants {
public static float MIN_NEAR_STREETS_RADIUS =  200; 

public static float MIN_LOCATION_METER_MOVEMENT_FOR_PLACE_UPDATE=40;

/**
 * Used for the range of near place retrieval.
 * Decision if the current place is still valid or needs to be re evaluated compared to the last scan:
 * if the movement since the last place retrieval is bigger than this range, places are updated.
 */
public static float MIN_RANGE_FOR_PLACE_SUGGESTIONS=200;


/**
 * In milliseconds.
 */
public static long LOCATION_OR_WIFI_CHANGE_PLACE_UPDATE_DELAY = 1;

public static long COARSE_LOCATION_CHANGE_PLACE_UPDATE_DELAY = 5;

}
