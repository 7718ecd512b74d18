package com.velnovan.location.data.chargingstation;

/**
 * UNKNOWN covers every state not confirmed as in operation.
 */
public enum ChargeStationState {
	IN_OPERATION,
	/**
	 * we cannot know if it is OutOfService or NextYearStartup or other
	 */
	UNKNOWN;
}
