/*
 * Stand-in for org.geojson.geometry.Point, a GeoJSON point type that no registry serves in this form:
 * longitude and latitude (GeoJSON order) with the precision, time and origin of the fix, and the
 * great-circle arithmetic the app calls (distances in meters, bounding boxes in kilometers).
 */
package org.geojson.geometry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Point {

	/** mean earth radius in meters */
	public static final double EARTH_RADIUS = 6371008.8;

	/** longitude, latitude */
	public double[] coordinates = new double[2];
	public float precisionInMeters;
	public long timeStamp;
	public String locationProviderOrigin;
	/** the radius in meters an area point stands for */
	public float radius;

	public Point() {
	}

	public Point(double longitude, double latitude, float precisionInMeters) {
		setCoordinates(longitude, latitude, precisionInMeters);
	}

	public void setCoordinates(double longitude, double latitude, float precisionInMeters) {
		this.coordinates = new double[] { longitude, latitude };
		this.precisionInMeters = precisionInMeters;
	}

	public double getLongitude() {
		return coordinates[0];
	}

	public double getLatitude() {
		return coordinates[1];
	}

	/** @return the great-circle distance in meters */
	public float distanceTo(Point other) {
		return (float) distance(this, other);
	}

	/** @return the great-circle distance between the two points in meters (haversine) */
	public static double distance(Point a, Point b) {
		double lat1 = Math.toRadians(a.getLatitude());
		double lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * @return the corners of the smallest latitude/longitude box holding every point within
	 *         radiusKm of the centre: [0] the lower (south-west), [1] the upper (north-east) corner.
	 *         Near a pole, or across the 180th meridian, the box takes every longitude.
	 */
	public static Point[] boundingCoordinates(Point centre, float radiusKm) {
		double angular = radiusKm * 1000.0 / EARTH_RADIUS;
		double lat = Math.toRadians(centre.getLatitude());
		double lon = Math.toRadians(centre.getLongitude());
		double minLat = lat - angular;
		double maxLat = lat + angular;
		double minLon;
		double maxLon;
		if (minLat > -Math.PI / 2 && maxLat < Math.PI / 2) {
			double deltaLon = Math.asin(Math.min(1, Math.sin(angular) / Math.cos(lat)));
			minLon = lon - deltaLon;
			maxLon = lon + deltaLon;
			if (minLon < -Math.PI || maxLon > Math.PI) {
				minLon = -Math.PI;
				maxLon = Math.PI;
			}
		} else {
			minLat = Math.max(minLat, -Math.PI / 2);
			maxLat = Math.min(maxLat, Math.PI / 2);
			minLon = -Math.PI;
			maxLon = Math.PI;
		}
		return new Point[] { new Point(Math.toDegrees(minLon), Math.toDegrees(minLat), 0),
				new Point(Math.toDegrees(maxLon), Math.toDegrees(maxLat), 0) };
	}
}
