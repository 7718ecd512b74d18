/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.map;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

/** moves the map; this stand-in moves at once */
public class Animator {

	private final Map map;

	Animator(Map map) {
		this.map = map;
	}

	public void animateTo(long duration, MapPosition position) {
		map.setMapPosition(position);
	}

	public void animateTo(GeoPoint point) {
		MapPosition position = map.getMapPosition();
		position.setPosition(point.getLatitude(), point.getLongitude());
		map.setMapPosition(position);
	}
}
