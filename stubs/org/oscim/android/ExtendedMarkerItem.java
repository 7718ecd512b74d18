/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.android;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;

/** a marker item carrying the object it stands for */
public class ExtendedMarkerItem extends MarkerItem {

	private Object relatedObject;

	public ExtendedMarkerItem(String title, String description, GeoPoint geoPoint) {
		super(title, description, geoPoint);
	}

	public Object getRelatedObject() {
		return relatedObject;
	}

	public void setRelatedObject(Object relatedObject) {
		this.relatedObject = relatedObject;
	}
}
