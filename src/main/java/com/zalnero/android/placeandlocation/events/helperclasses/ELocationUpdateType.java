package com.zalnero.android.placeandlocation.events.helperclasses;

/**
 * Indicates what types location updates occured. Used to assess wether we can compute an accurate combined location.
 * The order of the values matters: values are compared by their ordinal, later values indicate more severe changes.
 */
public enum ELocationUpdateType {
	/**
	 * Dummy value - we only use this value if no one else makes sense.
	 */
	UNKNOWN, 	
	
	/**
	 * Stale data from a cache.
	 */
	CACHED,	
	/**
	 * The first signal, no previous data to compare with.
	 */
	INITIAL,		
	/**
	 * Still the same position source (e.g. the same cell tower) - the position is not new, it is just
	 * refined.
	 */
	REFINEMENT,	
	/**
	 * small movements.
	 */
	TINY_MOVEMENT,	 	
	/**
	 * A movement.
	 */
	MOVEMENT, 
	/**
	 * A large movement, e.g. changing the cell tower.
	 */
	LARGE_MOVEMENT

};
