/*
 * Describes one beacon from a scan; beaconKey gives the identity that scan comparisons and place
 * matching rely on, and the nested comparator sorts beacons by their distance field.
 */
package com.zalnero.placeandlocation.locationdatatypes.bluetooth;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * One Bluetooth beacon seen by a scan.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BluetoothBeaconInformation {
	public List<Long> beaconData;
	public int beaconTypeCode;
	public long lastSeenTimeStamp;
	public float distance;
	public Map<String, String> identifiers;
	public int manufacturer;
	public String bluetoothAddress;
	public String bluetoothName;
	public int mTxPower;
	public int rssi;
	public String eddystoneURL;

	/** the beacon's identity: its address and identifiers */
	public String beaconKey() {
		// String concatenation turns a null address or map into "null" instead of throwing, so a
		// beacon with neither yields "nullnull".
		return bluetoothAddress + identifiers;
	}

	/** nearest first */
	public static class BluetoothBeaconDistanceComparator implements Comparator<BluetoothBeaconInformation> {
		@Override
		public int compare(BluetoothBeaconInformation a, BluetoothBeaconInformation b) {
			// Float.compare puts smaller distances first and places NaN after every number.
			return Float.compare(a.distance, b.distance);
		}
	}
}
