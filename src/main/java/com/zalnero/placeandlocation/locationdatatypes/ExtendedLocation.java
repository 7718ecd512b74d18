package com.zalnero.placeandlocation.locationdatatypes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult;
import com.zalnero.placeandlocation.locationdatatypes.cell.CellInfo;
import com.zalnero.placeandlocation.locationdatatypes.wifi.WifiScanResult;

import java.util.ArrayList;
import java.util.List;

import org.geojson.geometry.Point;

/**
 * A location as the device sees it: geo points (the first is the best fix), and the Wi-Fi, cell and
 * Bluetooth surroundings found with them.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtendedLocation {

	public List<Point> geoPointLocations;
	public WifiScanResult wifiInformation;
	public CellInfo cellInformation;
	public BluetoothBeaconScanResult bluetoothInformation;

	public ExtendedLocation() {
	}

	public ExtendedLocation(Point point) {
		geoPointLocations = new ArrayList<Point>(1);
		geoPointLocations.add(point);
	}

	/** copies the lists; the points and scan results are shared */
	public ExtendedLocation(ExtendedLocation other) {
		if (other.geoPointLocations != null) {
			geoPointLocations = new ArrayList<Point>(other.geoPointLocations);
		}
		wifiInformation = other.wifiInformation;
		cellInformation = other.cellInformation;
		bluetoothInformation = other.bluetoothInformation;
	}

	public boolean containsAtLeastOnePoint() {
		return geoPointLocations != null && !geoPointLocations.isEmpty();
	}

	/** @return the first geo point, or null when there is none */
	public Point getBestPoint() {
		return containsAtLeastOnePoint() ? geoPointLocations.get(0) : null;
	}

	/** @return the precision in meters of the best point, 0 when there is none */
	public float getAccuracy() {
		return containsAtLeastOnePoint() ? getBestPoint().precisionInMeters : 0;
	}

	/** @return the distance in meters between the best points of both locations */
	public float distanceTo(ExtendedLocation other) {
		return getBestPoint().distanceTo(other.getBestPoint());
	}
}
