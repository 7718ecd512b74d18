/*
 * Lists which vehicle wheel counts a charging station serves.
 */
package com.velnovan.location.data.chargingstation;

public enum VehicleType {
	TWO_AND_FOUR_WHEEL_VEHICLE,
	TWO_WHEEL_VEHICLE,
	FOUR_WHEEL_VEHICLE

}
