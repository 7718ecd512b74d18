/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.tiling.source;

import org.oscim.android.cache.TileCache;
import org.oscim.tiling.TileSource;

/** a source whose tiles are fetched from a server; this stand-in fetches none */
public class UrlTileSource extends TileSource {

	/** the tiles would be cached there */
	public void setCache(TileCache cache) {
	}
}
