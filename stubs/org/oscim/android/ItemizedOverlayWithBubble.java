/*
 * Part of the stand-in for the VTM map renderer (org.oscim), which is not rebuilt: it draws no
 * tiles, but keeps the map position, zoom, layers and marker items, fires its update and gesture
 * listeners, and does the real geometry (distances, boxes, Web Mercator projection to the screen
 * and back), so that the app's map code runs and can be observed.
 */
package org.oscim.android;

import android.content.Context;

import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Event;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

import java.util.List;

/**
 * A layer of marker items drawn with one symbol; a tap on an item opens the bubble over it. The
 * bubble follows the item when the map moves.
 */
public class ItemizedOverlayWithBubble<Item extends ExtendedMarkerItem> extends Layer implements Map.UpdateListener {

	protected final List<Item> mItemList;
	protected final DefaultInfoWindow mBubble;
	protected Item mItemWithBubble;
	protected MarkerSymbol mMarkerSymbol;

	public ItemizedOverlayWithBubble(MapView mapView, Context context, MarkerSymbol symbol, List<Item> items,
			DefaultInfoWindow bubble) {
		super(mapView.map());
		this.mMarkerSymbol = symbol;
		this.mItemList = items;
		this.mBubble = bubble;
	}

	/** the items changed: the bubble closes when its item is gone */
	public void populate() {
		if (mItemWithBubble != null && !mItemList.contains(mItemWithBubble)) {
			hideBubble();
		}
	}

	public void addItem(Item item) {
		mItemList.add(item);
		populate();
	}

	public void removeAllItems() {
		removeAllItems(true);
	}

	public void removeAllItems(boolean withPopulate) {
		mItemList.clear();
		if (withPopulate) {
			populate();
		}
	}

	public void showBubbleOnItem(int index) {
		Item item = mItemList.get(index);
		mItemWithBubble = item;
		Point point = new Point();
		mMap.viewport().toScreenPoint(item.getPoint(), point);
		mBubble.open(item, (int) point.x, (int) point.y);
	}

	public void hideBubble() {
		mBubble.close();
		mItemWithBubble = null;
	}

	public boolean onItemSingleTapUp(int index, MarkerItem item) {
		showBubbleOnItem(index);
		return true;
	}

	public boolean onItemLongPress(int index, MarkerItem item) {
		return false;
	}

	/** a gesture on the map; true when this layer took it */
	public boolean onGesture(Gesture g, MotionEvent e) {
		return false;
	}

	/** a tap at the screen point: the nearest item within the symbol's size takes it */
	boolean onTap(float x, float y) {
		int radius = mMarkerSymbol != null && mMarkerSymbol.getBitmap() != null
				? Math.max(mMarkerSymbol.getBitmap().getWidth(), mMarkerSymbol.getBitmap().getHeight())
				: 48;
		int nearest = -1;
		double nearestDistance = radius;
		Point point = new Point();
		for (int i = 0; i < mItemList.size(); i++) {
			mMap.viewport().toScreenPoint(mItemList.get(i).getPoint(), point);
			double d = Math.hypot(point.x - x, point.y - y);
			if (d <= nearestDistance) {
				nearest = i;
				nearestDistance = d;
			}
		}
		return nearest >= 0 && onItemSingleTapUp(nearest, mItemList.get(nearest));
	}

	@Override
	public void onMapEvent(Event e, MapPosition mapPosition) {
		if (mItemWithBubble != null && mBubble.isOpen()) {
			Point point = new Point();
			mMap.viewport().toScreenPoint(mItemWithBubble.getPoint(), point);
			mBubble.position((int) point.x, (int) point.y);
		}
	}
}
