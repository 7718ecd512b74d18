/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.map;

import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.TileSource;

import java.util.ArrayList;
import java.util.List;

/** the map: its position, its layers in order (the last on top) and its view */
public class Map {

	/** told when the map moved or was updated */
	public interface UpdateListener {
		void onMapEvent(Event e, MapPosition mapPosition);
	}

	public static final Event POSITION_EVENT = new Event();
	public static final Event UPDATE_EVENT = new Event();

	/** the surface the map would be rendered on */
	public static class GLView {
		public void setPreserveEGLContextOnPause(boolean preserve) {
		}

		public void onResume() {
		}
	}

	private final MapView mapView;
	private final ViewController viewport;
	private final Animator animator = new Animator(this);
	private final List<Layer> layers = new ArrayList<Layer>();
	private final GLView glView = new GLView();
	private VtmThemes theme;

	public Map(MapView mapView) {
		this.mapView = mapView;
		this.viewport = new ViewController(mapView);
	}

	public List<Layer> layers() {
		return layers;
	}

	public ViewController viewport() {
		return viewport;
	}

	public Animator animator() {
		return animator;
	}

	public GLView getGLView() {
		return glView;
	}

	public void post(Runnable runnable) {
		mapView.post(runnable);
	}

	public int getWidth() {
		return mapView.getWidth();
	}

	public int getHeight() {
		return mapView.getHeight();
	}

	/** @return a copy of the map's position */
	public MapPosition getMapPosition() {
		MapPosition position = new MapPosition();
		viewport.getMapPosition(position);
		return position;
	}

	public void setMapPosition(MapPosition position) {
		viewport.setMapPosition(position);
		updateMap(true);
	}

	public void setTheme(VtmThemes theme) {
		this.theme = theme;
	}

	/** the vector tile base map, laid under every other layer */
	public VectorTileLayer setBaseMap(TileSource tileSource) {
		VectorTileLayer base = new VectorTileLayer(this, tileSource);
		layers.add(0, base);
		return base;
	}

	/** tells the layers that listen of the map's position */
	public void updateMap(boolean redraw) {
		MapPosition position = getMapPosition();
		for (Layer layer : new ArrayList<Layer>(layers)) {
			if (layer instanceof UpdateListener) {
				((UpdateListener) layer).onMapEvent(redraw ? UPDATE_EVENT : POSITION_EVENT, position);
			}
		}
		mapView.invalidate();
	}
}
