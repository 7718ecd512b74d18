/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.tiling.source.oscimap4;

import org.oscim.tiling.source.UrlTileSource;

/** the OpenScienceMap vector tiles */
public class OSciMap4TileSource extends UrlTileSource {
}
