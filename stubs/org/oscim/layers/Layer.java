/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.layers;

import org.oscim.map.Map;

/** a layer of the map; the map keeps its layers in order, the last on top */
public abstract class Layer {

	protected final Map mMap;

	protected Layer(Map map) {
		this.mMap = map;
	}

	/** called when the layer is done with, to release what it holds */
	public void onDetach() {
	}
}
