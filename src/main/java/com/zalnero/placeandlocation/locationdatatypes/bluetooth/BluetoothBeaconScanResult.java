package com.zalnero.placeandlocation.locationdatatypes.bluetooth;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The beacons of one scan, nearest first.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BluetoothBeaconScanResult {

	/** how the beacons around changed between two scans */
	public enum EBluetoothMovementType {
		/** the same beacons, the same one nearest */
		REFINEMENT,
		/** another beacon is now the nearest */
		TOPBEACONCHANGE,
		/** none of the beacons is still around, or beacons appeared or vanished altogether */
		REGIONCHANGE
	}

	public long timeStamp;
	public List<BluetoothBeaconInformation> beaconsAroundMe = new ArrayList<BluetoothBeaconInformation>(10);

	public static EBluetoothMovementType computeMovementType(BluetoothBeaconScanResult old, BluetoothBeaconScanResult current) {
		boolean hadBeacons = old != null && old.beaconsAroundMe != null && !old.beaconsAroundMe.isEmpty();
		boolean hasBeacons = current != null && current.beaconsAroundMe != null && !current.beaconsAroundMe.isEmpty();
		if (!hadBeacons && !hasBeacons) {
			return EBluetoothMovementType.REFINEMENT;
		}
		if (hadBeacons != hasBeacons) {
			return EBluetoothMovementType.REGIONCHANGE;
		}
		Set<String> before = new HashSet<String>();
		for (BluetoothBeaconInformation beacon : old.beaconsAroundMe) {
			before.add(beacon.beaconKey());
		}
		boolean anyStill = false;
		for (BluetoothBeaconInformation beacon : current.beaconsAroundMe) {
			anyStill |= before.contains(beacon.beaconKey());
		}
		if (!anyStill) {
			return EBluetoothMovementType.REGIONCHANGE;
		}
		if (!old.beaconsAroundMe.get(0).beaconKey().equals(current.beaconsAroundMe.get(0).beaconKey())) {
			return EBluetoothMovementType.TOPBEACONCHANGE;
		}
		return EBluetoothMovementType.REFINEMENT;
	}
}
