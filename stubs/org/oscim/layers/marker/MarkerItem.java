/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.layers.marker;

import org.oscim.core.GeoPoint;

/** an item on the map: a title, a description and where it is; equal items are at the same place with the same texts */
public class MarkerItem {

	/** where a marker's picture is anchored to its point */
	public enum HotspotPlace {
		NONE
	}

	public final String title;
	public final String description;
	public final GeoPoint geoPoint;

	public MarkerItem(String title, String description, GeoPoint geoPoint) {
		this.title = title;
		this.description = description;
		this.geoPoint = geoPoint;
	}

	public GeoPoint getPoint() {
		return geoPoint;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MarkerItem)) {
			return false;
		}
		MarkerItem item = (MarkerItem) other;
		return String.valueOf(title).equals(String.valueOf(item.title)) && String.valueOf(description).equals(String.valueOf(item.description))
				&& geoPoint.equals(item.geoPoint);
	}

	@Override
	public int hashCode() {
		return geoPoint.hashCode();
	}
}
