/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.widget.RelativeLayout;

import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

import java.util.List;

/**
 * The view of the map. A finger moves it; a tap goes to the marker layers (topmost first), a long
 * press to every layer's gesture handler until one takes it.
 */
public class MapView extends RelativeLayout {

	public final Map mMap;

	private final GestureDetector gestures;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMap = new Map(this);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(android.view.MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(android.view.MotionEvent e) {
				List<Layer> layers = mMap.layers();
				for (int i = layers.size() - 1; i >= 0; i--) {
					if (layers.get(i) instanceof ItemizedOverlayWithBubble
							&& ((ItemizedOverlayWithBubble<?>) layers.get(i)).onTap(e.getX(), e.getY())) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void onLongPress(android.view.MotionEvent e) {
				List<Layer> layers = mMap.layers();
				for (int i = layers.size() - 1; i >= 0; i--) {
					if (layers.get(i) instanceof ItemizedOverlayWithBubble
							&& ((ItemizedOverlayWithBubble<?>) layers.get(i)).onGesture(Gesture.LONG_PRESS, new MotionEvent(e.getX(), e.getY()))) {
						return;
					}
				}
			}

			@Override
			public boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2, float dx, float dy) {
				mMap.viewport().moveMap(-dx, -dy);
				mMap.updateMap(false);
				return true;
			}
		});
	}

	public Map map() {
		return mMap;
	}

	public void onPause() {
	}

	public void onResume() {
		mMap.updateMap(true);
	}

	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		return gestures.onTouchEvent(event);
	}
}
