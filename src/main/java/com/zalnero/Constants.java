package com.zalnero;

import com.zalnero.placeandlocation.place.PlaceEntity;

/**
 * Values shared by the app and its server. Ranges are in meters.
 */
public class Constants {

	/** the smallest search range */
	public static final int minRange = 100;
	/** the largest search range of a user who is not signed in */
	public static final int maxRangeDefault = 10000;
	/** the largest search range of a registered user until more is granted */
	public static final int maxRangeRegistered = 20000;
	/** the range lists start with */
	public static final float INITIAL_RANGE = 1000;

	public static final boolean isdevversion = false;

	/** the place service version this client understands */
	public static final String lnsclientcompatibility = PlaceEntity.lnsVersion_1;

	/** stands before a place's name in texts, e.g. "@Central_Park" */
	public static final char placestextsymbol = '@';

	/** the place shown when no place is found near the user */
	public static final PlaceEntity defaultNotFoundPlace = new PlaceEntity();

	static {
		defaultNotFoundPlace.guid = "00000000-0000-0000-0000-000000000000";
		defaultNotFoundPlace.name = "somewhere";
	}
}
