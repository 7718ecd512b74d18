package com.zalnero.placeandlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocationAggregate;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconInformation;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult;
import com.zalnero.placeandlocation.locationdatatypes.bluetooth.BluetoothBeaconScanResult.EBluetoothMovementType;
import com.zalnero.placeandlocation.place.EFuzzyPlaceDistance;
import com.zalnero.placeandlocation.place.EPlaceType;
import com.zalnero.placeandlocation.place.PlaceEntity;
import com.zalnero.placeandlocation.place.utils.DistanceUtils;
import com.zalnero.placeandlocation.place.utils.PlaceDeterminationStrategy;
import com.zalnero.placeandlocation.place.utils.SelectedPlaceSuggestions;

import java.util.Arrays;

import org.geojson.geometry.Point;
import org.junit.Test;

public class PlaceAndLocationRulesTest {

	private static final Point KARLSRUHE = new Point(8.4037, 49.0069, 10);

	/** a point the given meters north of Karlsruhe (one degree of latitude is about 111.2 km) */
	private static Point north(double meters) {
		return new Point(KARLSRUHE.getLongitude(), KARLSRUHE.getLatitude() + meters / 111195.0, 10);
	}

	private static PlaceEntity place(String name, EPlaceType type, Point centre) {
		PlaceEntity place = new PlaceEntity();
		place.name = name;
		place.type = type;
		place.locationAggregate = new ExtendedLocationAggregate();
		place.locationAggregate.centers.add(centre);
		return place;
	}

	@Test
	public void distancesAndBoundingBox() {
		assertEquals(111195, Point.distance(KARLSRUHE, new Point(8.4037, 50.0069, 0)), 100);
		assertEquals(500, KARLSRUHE.distanceTo(north(500)), 1);

		Point[] box = Point.boundingCoordinates(KARLSRUHE, 10);
		assertEquals(10000, Point.distance(KARLSRUHE, new Point(KARLSRUHE.getLongitude(), box[1].getLatitude(), 0)), 1);
		assertEquals(10000, Point.distance(KARLSRUHE, new Point(box[0].getLongitude(), KARLSRUHE.getLatitude(), 0)), 50);
		assertTrue(box[0].coordinates[0] < KARLSRUHE.coordinates[0] && box[1].coordinates[0] > KARLSRUHE.coordinates[0]);
		assertTrue(box[0].coordinates[1] < KARLSRUHE.coordinates[1] && box[1].coordinates[1] > KARLSRUHE.coordinates[1]);

		// near a pole the box takes every longitude
		Point[] polar = Point.boundingCoordinates(new Point(10, 89.95, 0), 20);
		assertEquals(-180, polar[0].getLongitude(), 1e-9);
		assertEquals(90, polar[1].getLatitude(), 1e-9);
	}

	@Test
	public void nearestPlaceIsSuggestedBeforeCoarseAreas() {
		ExtendedLocation here = new ExtendedLocation(KARLSRUHE);
		PlaceEntity district = place("Innenstadt", EPlaceType.COARSEAREA, north(5));
		PlaceEntity cafe = place("Cafe", EPlaceType.NORMAL_PLACE, north(80));
		PlaceEntity park = place("Park", EPlaceType.NORMAL_PLACE, north(400));

		SelectedPlaceSuggestions suggestion = PlaceDeterminationStrategy.computeBestSuggestPlaces(here,
				Arrays.asList(district, park, cafe));
		assertSame(cafe, suggestion.selectedplace);
		assertEquals(EFuzzyPlaceDistance.NEAR_100, suggestion.distance);

		assertEquals(EFuzzyPlaceDistance.AROUND, DistanceUtils.getFuzzydistanceToPlace(park, here));
		assertEquals(EFuzzyPlaceDistance.IN_AROUNDAREA, DistanceUtils.getFuzzydistanceToPlace(district, here));
		assertEquals(EFuzzyPlaceDistance.NA, DistanceUtils.getFuzzydistanceToPlace(park, new ExtendedLocation()));
		assertNull(PlaceDeterminationStrategy.computeBestSuggestPlaces(new ExtendedLocation(), Arrays.asList(cafe)));

		assertEquals("400 m", DistanceUtils.fuzzyDistanceTo(here, new ExtendedLocation(north(390))).distanceString);
		assertEquals("2.5 km", DistanceUtils.fuzzyDistanceTo(here, new ExtendedLocation(north(2480))).distanceString);
		assertEquals("", DistanceUtils.fuzzyDistanceTo(here, new ExtendedLocation()).distanceString);
	}

	private static BluetoothBeaconScanResult scan(String... addresses) {
		BluetoothBeaconScanResult scan = new BluetoothBeaconScanResult();
		for (String address : addresses) {
			BluetoothBeaconInformation beacon = new BluetoothBeaconInformation();
			beacon.bluetoothAddress = address;
			scan.beaconsAroundMe.add(beacon);
		}
		return scan;
	}

	@Test
	public void bluetoothMovementBetweenScans() {
		assertEquals(EBluetoothMovementType.REFINEMENT, BluetoothBeaconScanResult.computeMovementType(null, scan()));
		assertEquals(EBluetoothMovementType.REGIONCHANGE, BluetoothBeaconScanResult.computeMovementType(null, scan("a")));
		assertEquals(EBluetoothMovementType.REFINEMENT, BluetoothBeaconScanResult.computeMovementType(scan("a", "b"), scan("a", "c")));
		assertEquals(EBluetoothMovementType.TOPBEACONCHANGE, BluetoothBeaconScanResult.computeMovementType(scan("a", "b"), scan("b", "a")));
		assertEquals(EBluetoothMovementType.REGIONCHANGE, BluetoothBeaconScanResult.computeMovementType(scan("a", "b"), scan("c")));
	}
}
