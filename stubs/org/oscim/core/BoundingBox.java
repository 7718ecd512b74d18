/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.core;

public class BoundingBox {

	private final double minLatitude;
	private final double minLongitude;
	private final double maxLatitude;
	private final double maxLongitude;

	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}

	public double getMinLatitude() {
		return minLatitude;
	}

	public double getMinLongitude() {
		return minLongitude;
	}

	public double getMaxLatitude() {
		return maxLatitude;
	}

	public double getMaxLongitude() {
		return maxLongitude;
	}

	public GeoPoint getCenterPoint() {
		return new GeoPoint((minLatitude + maxLatitude) / 2, (minLongitude + maxLongitude) / 2);
	}

	public boolean contains(GeoPoint point) {
		return point.getLatitude() >= minLatitude && point.getLatitude() <= maxLatitude && point.getLongitude() >= minLongitude
				&& point.getLongitude() <= maxLongitude;
	}

	/** its bounds, e.g. for a message naming the region */
	@Override
	public String toString() {
		return "BoundingBox [minLat=" + minLatitude + ", minLon=" + minLongitude + ", maxLat=" + maxLatitude + ", maxLon=" + maxLongitude + "]";
	}
}
