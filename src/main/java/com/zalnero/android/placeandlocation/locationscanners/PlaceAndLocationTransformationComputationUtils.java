/*
 * Converts between an Android Location and a geojson Point, carrying longitude, latitude,
 * accuracy, provider and time. Other Location fields are not carried.
 */
package com.zalnero.android.placeandlocation.locationscanners;

import android.location.Location;

import org.geojson.geometry.Point;

public class PlaceAndLocationTransformationComputationUtils {

	public static Point androidLocationToRevealPoint(Location loc) {
		// Longitude comes first; the reverse method reads coordinates[0] as longitude to match.
		Point point = new Point(loc.getLongitude(), loc.getLatitude(),loc.getAccuracy());
		point.locationProviderOrigin=loc.getProvider();
		point.timeStamp = loc.getTime();
		return point;
	}
	
	public static Location geoRevealPointToLocation(Point geoRevealPoint) {
		Location loc = new Location("transformingprovider");
		loc.setAccuracy(geoRevealPoint.precisionInMeters);
		loc.setLongitude(geoRevealPoint.coordinates[0]);
		loc.setLatitude(geoRevealPoint.coordinates[1]);
		// The provider overrides the placeholder name passed to the constructor.
		loc.setProvider(geoRevealPoint.locationProviderOrigin);
		loc.setTime(geoRevealPoint.timeStamp);
		return loc;
	}
}
