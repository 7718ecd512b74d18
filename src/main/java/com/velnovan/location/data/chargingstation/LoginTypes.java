/*
 * Lists the two RFID login kinds that a charging point may accept.
 */
package com.velnovan.location.data.chargingstation;

public enum LoginTypes {
	RFID_DESFIRE,
	RFID_CLASSIC
}
