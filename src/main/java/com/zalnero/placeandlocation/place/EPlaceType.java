package com.zalnero.placeandlocation.place;

/**
 * The kind of a place: a precisely located spot, an ordinary place, a place made of parts, or a
 * coarse area such as a district.
 */
public enum EPlaceType {
	HIGHPRECISION_PLACE, NORMAL_PLACE, COMPOUND, COARSEAREA
}
