/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.android.canvas;

import org.oscim.backend.canvas.Bitmap;

/** an Android bitmap as a renderer bitmap */
public class AndroidBitmap implements Bitmap {

	final android.graphics.Bitmap bitmap;

	public AndroidBitmap(android.graphics.Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}
}
