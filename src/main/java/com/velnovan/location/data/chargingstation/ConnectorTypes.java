package com.velnovan.location.data.chargingstation;

/**
 * It is not clear if F_Schuko means Works with TYPE F and TYPE E or TYPE F and
 * Schuko, therefore these are indistinguishable
 */
public enum ConnectorTypes {
	TWO_OUTLET,
	/**
	 * One value, since the two readings cannot be told apart.
	 */
	F_SCHUKO
}
