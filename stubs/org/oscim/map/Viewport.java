/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.map;

import android.view.View;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;

/**
 * What the map shows: its centre and zoom level on a Web Mercator world of 256 * 2^zoom pixels,
 * projected onto the map view's pixels.
 */
public class Viewport {

	static final double TILE_SIZE = 256;

	protected final View view;
	protected final MapPosition position = new MapPosition();
	private double rotation;

	Viewport(View view) {
		this.view = view;
		position.setZoomLevel(14);
	}

	/** copies the map's position into the given one */
	public boolean getMapPosition(MapPosition out) {
		synchronized (position) {
			out.copy(position);
		}
		return true;
	}

	void setMapPosition(MapPosition in) {
		synchronized (position) {
			position.copy(in);
		}
	}

	public void setRotation(double degrees) {
		rotation = degrees;
	}

	private double scale() {
		return TILE_SIZE * Math.pow(2, position.zoomLevel);
	}

	static double toX(double longitude) {
		return (longitude + 180) / 360;
	}

	static double toY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double toLongitude(double x) {
		return x * 360 - 180;
	}

	static double toLatitude(double y) {
		return 90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI;
	}

	public void toScreenPoint(GeoPoint point, Point out) {
		synchronized (position) {
			out.x = (toX(point.getLongitude()) - toX(position.getLongitude())) * scale() + view.getWidth() / 2.0;
			out.y = (toY(point.getLatitude()) - toY(position.getLatitude())) * scale() + view.getHeight() / 2.0;
		}
	}

	public GeoPoint fromScreenPoint(float x, float y) {
		synchronized (position) {
			double wx = toX(position.getLongitude()) + (x - view.getWidth() / 2.0) / scale();
			double wy = toY(position.getLatitude()) + (y - view.getHeight() / 2.0) / scale();
			return new GeoPoint(toLatitude(wy), toLongitude(wx));
		}
	}

	/** @return the area the map view shows */
	public BoundingBox getBBox() {
		GeoPoint topLeft = fromScreenPoint(0, 0);
		GeoPoint bottomRight = fromScreenPoint(view.getWidth(), view.getHeight());
		return new BoundingBox(bottomRight.getLatitude(), topLeft.getLongitude(), topLeft.getLatitude(), bottomRight.getLongitude());
	}

	/** moves what the map shows by the pixels given, as a finger moving the map would */
	public void moveMap(float dx, float dy) {
		GeoPoint centre = fromScreenPoint(view.getWidth() / 2f - dx, view.getHeight() / 2f - dy);
		synchronized (position) {
			position.setPosition(centre.getLatitude(), centre.getLongitude());
		}
	}
}
