/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.tiling.source.bitmap;

import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.UrlTileSource;

/** the bitmap tile sources the app offers as map styles */
public enum DefaultSources {
	STAMEN_TONER, STAMEN_WATERCOLOR;

	public TileSource build() {
		return new UrlTileSource();
	}
}
