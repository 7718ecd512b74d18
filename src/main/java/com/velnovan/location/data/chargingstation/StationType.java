package com.velnovan.location.data.chargingstation;

/**
 * UNKNOWN applies when standing stations and wallboxes cannot be told apart.
 */
public enum StationType {
	STANDING_STATION,
	WALLBOX_STATION,
	/**
	 * Standing stations and wallboxes are not distinguishable
	 */
	UNKNOWN
}
