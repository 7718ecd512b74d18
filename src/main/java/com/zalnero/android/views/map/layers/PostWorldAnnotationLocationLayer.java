/*
 * Map overlay that lets the user pick a spot with a long press and marks it. A long press turns
 * the touched screen pixel into a geographic position and hands it to the map fragment as a Point
 * tagged "mapSelected". It then calls showAddStappMarker, which clears the shared item list before
 * adding, so one marker is left at that spot. The marker image is built once for the class from a
 * drawable enlarged by 1.2 and tinted.
 */
package com.zalnero.android.views.map.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.views.map.MapFragment;
import com.zalnero.android.views.map.marker.CurrentLocationInfoWindow;

import org.geojson.geometry.Point;
import org.magicwerk.brownies.collections.GapList;
import org.oscim.android.ExtendedMarkerItem;
import org.oscim.android.ItemizedOverlayWithBubble;
import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Viewport;

public class PostWorldAnnotationLocationLayer<Item extends ExtendedMarkerItem> extends ItemizedOverlayWithBubble<Item> {

    /**
     * Built when the class loads, so the application context must already be available by then.
     */
    static MarkerSymbol mSymbol = getMarkerSymbol();

    CurrentLocationInfoWindow mInfoWindow;
    GapList<ExtendedMarkerItem> mItems;

    MapFragment mMapFragment;

    public PostWorldAnnotationLocationLayer(MapView mapView, Context context, MapFragment mapFragment) {
        // The fresh GapList and CurrentLocationInfoWindow passed here are what the casts below
        // depend on.
        super(mapView, context, mSymbol, new GapList<Item>(), new CurrentLocationInfoWindow(mapView));

        mInfoWindow = (CurrentLocationInfoWindow) mBubble;
        // The cast does not copy, so mItems is the same list the overlay draws, and clearing it
        // removes drawn markers.
        mItems = (GapList<ExtendedMarkerItem>) mItemList;

        mMapFragment = mapFragment;
    }

    /**
     * Replaces any existing marker with a single marker at the given position,
     * provided the current location is known.
     *
     * @param longitude  longitude of the marker
     * @param latitude   latitude of the marker
     * @param showBubble currently unused
     */
    public void showAddStappMarker(double longitude, double latitude, boolean showBubble) {
        try {
            // With no known current location, no marker is placed, though a long press has already
            // notified the fragment.
            if (mMapFragment.getCurrentLocation() != null) {
                // GeoPoint takes latitude first, the reverse of this method's parameter order.
                ExtendedMarkerItem item = new ExtendedMarkerItem("", "",
                        new GeoPoint(latitude, longitude));

                // Clearing before adding leaves exactly one marker after each call.
                mItems.clear();

                addItem((Item) item);
            }
        } catch (Exception e1) {
            // A failure is only printed, and the method returns normally.
            e1.printStackTrace();
        }
    }

    private static MarkerSymbol getMarkerSymbol() {
        Drawable drawable = MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_action_addstapp);

        int fillColor = MainApplication.getAppContext().getResources().getColor(R.color.zalnero_pink);

        // The cast truncates, so an intrinsic width of 33 gives 39.6, which becomes 39 pixels.
        int w = (int) (drawable.getIntrinsicWidth() * 1.2f);
        int h = (int) (drawable.getIntrinsicHeight() * 1.2f);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is stretched to fill the whole enlarged bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        // SRC_IN keeps the drawable's alpha shape but paints it in the fill colour. A colour value
        // of 0 leaves the drawable untinted.
        if (fillColor != 0)
            drawable.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);
        drawable.draw(canvas);

        return new MarkerSymbol(new AndroidBitmap(bitmap), MarkerItem.HotspotPlace.NONE, false);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g == Gesture.LONG_PRESS) {
            Viewport mapPosition = mMap.viewport();
            GeoPoint position = mapPosition.fromScreenPoint(e.getX(), e.getY());

            // Point takes longitude first, with altitude 0.
            Point latLongPoint = new Point(position.getLongitude(),
                    position.getLatitude(), 0.0f);

            latLongPoint.locationProviderOrigin = "mapSelected";
            mMapFragment.onMapGesture(latLongPoint);

            showAddStappMarker(position.getLongitude(), position.getLatitude(), false);
            // Returning true consumes the long press, and all other gestures fall through with
            // false.
            return true;
        }

        return false;
    }
}
