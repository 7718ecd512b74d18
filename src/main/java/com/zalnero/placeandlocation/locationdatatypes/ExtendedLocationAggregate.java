package com.zalnero.placeandlocation.locationdatatypes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconInformation;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult;
import com.zalnero.placeandlocation.locationdatatypes.wifi.WifiInformation;
import com.zalnero.placeandlocation.locationdatatypes.wifi.WifiScanResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.geojson.geometry.Point;

/**
 * Where a place lies: the centres of its parts, and the Wi-Fi networks and Bluetooth beacons seen
 * there.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtendedLocationAggregate {

	public List<Point> centers = new ArrayList<Point>();
	public List<WifiScanResult> wifiSignatures;
	public List<BluetoothBeaconScanResult> bluetoothSignatures;

	/**
	 * @return the distance in meters from the location's best point to the nearest centre, or -1
	 *         when either has no point
	 */
	public float shortestDistanceBasedOngeoPoints(ExtendedLocation location) {
		float shortest = -1;
		if (location != null && location.containsAtLeastOnePoint() && centers != null) {
			for (Point centre : centers) {
				float d = location.getBestPoint().distanceTo(centre);
				if (shortest < 0 || d < shortest) {
					shortest = d;
				}
			}
		}
		return shortest;
	}

	/** @return how many of the location's Wi-Fi networks (by BSSID) were seen at this place */
	public int wifiSimilaritySignature(ExtendedLocation location) {
		Set<String> known = new HashSet<String>();
		if (wifiSignatures != null) {
			for (WifiScanResult scan : wifiSignatures) {
				for (WifiInformation wifi : scan.networksAroundMe) {
					known.add(wifi.bssid);
				}
			}
		}
		int shared = 0;
		if (location != null && location.wifiInformation != null) {
			for (WifiInformation wifi : location.wifiInformation.networksAroundMe) {
				if (known.contains(wifi.bssid)) {
					shared++;
				}
			}
		}
		return shared;
	}

	/** @return how many of the location's beacons were seen at this place */
	public int bluetoothSimilaritySignature(ExtendedLocation location) {
		Set<String> known = new HashSet<String>();
		if (bluetoothSignatures != null) {
			for (BluetoothBeaconScanResult scan : bluetoothSignatures) {
				for (BluetoothBeaconInformation beacon : scan.beaconsAroundMe) {
					known.add(beacon.beaconKey());
				}
			}
		}
		int shared = 0;
		if (location != null && location.bluetoothInformation != null) {
			for (BluetoothBeaconInformation beacon : location.bluetoothInformation.beaconsAroundMe) {
				if (known.contains(beacon.beaconKey())) {
					shared++;
				}
			}
		}
		return shared;
	}
}
