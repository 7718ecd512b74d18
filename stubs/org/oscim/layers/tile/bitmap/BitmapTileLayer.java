/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.layers.tile.bitmap;

import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.tiling.TileSource;

/** a layer of bitmap tiles (a map style) */
public class BitmapTileLayer extends Layer {

	private final TileSource tileSource;

	public BitmapTileLayer(Map map, TileSource tileSource) {
		super(map);
		this.tileSource = tileSource;
	}
}
