package com.zalnero.placeandlocation.place;

/**
 * Where a place's data comes from.
 */
public enum EPlaceOrigin {
	ZALNERO, DATAPROVIDER, OSM_OVERPASS, OSM_NOMINATIM
}
