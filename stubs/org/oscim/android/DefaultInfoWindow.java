/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.android;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * The bubble shown over a marker: the layout inflated once, put on the map view when it opens, its
 * bottom centre at the marker.
 */
public class DefaultInfoWindow {

	protected final View mView;
	/** holds mView on the map view */
	protected final FrameLayout mLayout;
	private final MapView mapView;
	private boolean open;

	public DefaultInfoWindow(int layoutResId, MapView mapView) {
		this.mapView = mapView;
		mLayout = new FrameLayout(mapView.getContext());
		mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mLayout, false);
		mLayout.addView(mView);
	}

	/** fills the bubble for the item; subclasses show the item's data */
	public void onOpen(ExtendedMarkerItem item) {
	}

	void open(ExtendedMarkerItem item, int x, int y) {
		close();
		onOpen(item);
		mapView.addView(mLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		open = true;
		position(x, y);
	}

	/** puts the bubble's bottom centre at the screen point */
	public void position(int x, int y) {
		mLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
		params.leftMargin = x - mLayout.getMeasuredWidth() / 2;
		params.topMargin = y - mLayout.getMeasuredHeight();
		mLayout.setLayoutParams(params);
	}

	public void close() {
		if (open) {
			mapView.removeView(mLayout);
			open = false;
		}
	}

	public boolean isOpen() {
		return open;
	}

	public View getView() {
		return mView;
	}
}
