/*
 * Shows the user's current location, taken from the map fragment, as a marker with an info bubble;
 * a flag can suppress the bubble. The marker symbol is static and shared by every instance, so a
 * new user picture changes all of them. On each map event the layer reports the zoom level to the
 * fragment and has it reorder the layers.
 */
package com.zalnero.android.views.map.layers;

import android.content.Context;

import com.zalnero.android.views.map.MapFragment;
import com.zalnero.android.views.map.marker.CurrentLocationInfoWindow;
import com.zalnero.android.views.map.marker.CurrentLocationMarkerSymbol;
import com.zalnero.generaldatatypes.UserNickname;

import org.magicwerk.brownies.collections.GapList;
import org.oscim.android.ExtendedMarkerItem;
import org.oscim.android.ItemizedOverlayWithBubble;
import org.oscim.android.MapView;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.map.Map;

/**
 * Layer showing the current location of the user as a marker with an info bubble.
 * 
 * @param <Item>
 */
public class CurrentLocationLayer<Item extends ExtendedMarkerItem> extends ItemizedOverlayWithBubble<Item> implements
		Map.UpdateListener {

	MapFragment mMapFragment;
	/**
	 * Built once when the class loads, from createBitmap(null); setUserPicture later renews it in
	 * place.
	 */
	static CurrentLocationMarkerSymbol mSymbol = new CurrentLocationMarkerSymbol(
			CurrentLocationMarkerSymbol.createBitmap(null));
	GapList<ExtendedMarkerItem> mItems;
	
	CurrentLocationInfoWindow mInfoWindow;
	
	private boolean activatePopup = true;

	public CurrentLocationLayer(MapView mapView, Context context, MapFragment mapFragment) {
		super(mapView, context, mSymbol, new GapList<Item>(), new CurrentLocationInfoWindow(mapView));

		// mItemList and mBubble are inherited fields; the casts expect them to hold the GapList
		// and CurrentLocationInfoWindow passed to super above.
		mItems = (GapList<ExtendedMarkerItem>) mItemList;
		mInfoWindow = (CurrentLocationInfoWindow)mBubble;
		

		mMapFragment = mapFragment;

		this.showCurrentLocation(false);
	}

	public void showCurrentLocation(boolean open) {
		try {
			// Without a location that has at least one point, nothing is added and the layer keeps
			// its current items.
			if (this.mMapFragment.getCurrentLocation() == null
					|| !this.mMapFragment.getCurrentLocation().containsAtLeastOnePoint()) {

				return;
			}

			ExtendedMarkerItem cItem = new ExtendedMarkerItem("", "",
					MapFragment.locationToGeoPoint(this.mMapFragment.getCurrentLocation()));

			// Skips adding when an equal item is already listed; indexOf below then finds that
			// item to open the bubble on.
			if (!this.mItems.contains(cItem)) {
				this.addItem((Item) cItem);
			}

			if (open) {
				this.showBubbleOnItem(this.mItems.indexOf(cItem));
			}
		} catch (Exception e) {
			// just in case something goes wrong....
			e.printStackTrace();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.oscim.android.ItemizedOverlayWithBubble#showBubbleOnItem(int)
	 */
	@Override
	public void showBubbleOnItem(int index) {
		if(this.activatePopup){
			super.showBubbleOnItem(index);
		}
	}
	
	public void setActivatePopup(boolean isactive){
		this.activatePopup = isactive;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.oscim.android.ItemizedOverlayWithBubble#onMapEvent(org.oscim.event.Event, org.oscim.core.MapPosition)
	 */
	@Override
	public void onMapEvent(Event e, MapPosition mapPosition) {
		super.onMapEvent(e, mapPosition);

		this.mMapFragment.setCurrentZoomlevel(mapPosition.getZoomLevel());

		// At zoom 20 and above the annotation layer is raised over the location marker; below 20
		// the marker stays on top.
		if (mapPosition.getZoomLevel() >= 20) {
			this.mMapFragment.ensureWorldAnnotationLayerOnTop();
		} else {
			this.mMapFragment.ensureCurrentLocationLayerOnTop();
		}

	}
	public void setUserPicture(UserNickname might){
		mSymbol.renewBitmap(might);
		mMapFragment.refreshHelper();
	}
	public void repositionCurrentLocationIcon(){
		// re-adds the marker at the current location, keeping the bubble open if it was
		boolean isOpen = this.mInfoWindow.isOpen();
		removeAllItems();

		showCurrentLocation(isOpen);
	}
}
