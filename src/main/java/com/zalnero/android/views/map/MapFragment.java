/*
 * Hosts the map screen: the map view and its layer stack, the header and footer buttons, three
 * filter toggles that allow at most one active filter, and a posting mode. The constructor
 * registers the fragment on the event bus and starts a background lookup of the last known
 * location. onCreateView inflates the layout, wires the buttons, seeds the filters, builds the
 * layers with setupLayers and applies map type 0 through setMapType, which re-adds the logic
 * layers and reapplies the checked filter. Event handlers that arrive on background threads hand
 * their work to the main-looper handler or to the map before touching layers, and most changes end
 * with refreshHelper to force a redraw. Zoom level is kept in shared preferences, with writes
 * spaced at least one second apart.
 */
package com.zalnero.android.views.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.pictureloading.events.PictureUploadResultEvent;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.IFragmentVisibility;
import com.zalnero.android.views.events.AnnotationAddedToUserSavings;
import com.zalnero.android.views.events.AnnotationDeleted;
import com.zalnero.android.views.events.AnnotationPostDone;
import com.zalnero.android.views.events.AnnotationRemovedFromUserSavings;
import com.zalnero.android.views.events.MyUserDataLoadedEvent;
import com.zalnero.android.views.events.NewFeaturesGrantedEvent;
import com.zalnero.android.views.events.PostInProgress;
import com.zalnero.android.views.events.RefreshLocationEvent;
import com.zalnero.android.views.events.UpdateAppResume;
import com.zalnero.android.views.events.UpdatedWorldAnnotation;
import com.zalnero.android.views.map.components.Compass;
import com.zalnero.android.views.map.components.PanelMap;
import com.zalnero.android.views.map.components.PushNotifications;
import com.zalnero.android.views.map.layers.CurrentLocationLayer;
import com.zalnero.android.views.map.layers.EMode;
import com.zalnero.android.views.map.layers.PostWorldAnnotationLocationLayer;
import com.zalnero.android.views.map.layers.WorldAnnotationLayer;
import com.zalnero.android.views.share.outbound.ShareDialog;
import com.zalnero.android.views.utils.CommonListener;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.user.Feature;
import com.zalnero.user.UserData;
import com.zalnero.worldannotation.WorldAnnotation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.geojson.geometry.Point;
import org.oscim.android.ExtendedMarkerItem;
import org.oscim.android.MapView;
import org.oscim.android.cache.TileCache;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.bitmap.DefaultSources;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;

public class MapFragment extends SherlockFragment implements IFragmentVisibility {

    // Private Constants
    private final static SharedPreferences prefs = MainApplication.getAppContext()
            .getSharedPreferences("com.zalnero.android.app", Context.MODE_PRIVATE);
    /**
     * Preference key for the last zoom level; both readers in this class fall back to 14 when the
     * key is absent.
     */
    private final static String PREF_ZOOMLEVEL = "preferedzoomlevel";

    /**
     * Returns the static tint picked by the most recent setMapType switch. Because the field is
     * static, every instance and any other caller see the same value.
     */
    public static int getButtonColor() {
        return mButtonColor;
    }

    /**
     * Starts at the tint that map type 0 uses, so callers get a sensible colour before setMapType
     * has run. Each known case in setMapType overwrites it.
     */
    private static int mButtonColor = MainApplication.getAppContext().getResources().getColor(R.color.zalnero_lightblack);

    // Private Fields
    private Resources res = MainApplication.getAppContext().getResources();
    /**
     * Bound to the main looper, so work posted here from executor threads or background event
     * handlers runs on the UI thread, where views and map layers are changed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View rootView;
    private FrameLayout map_bottom_buttons;
    private MapView mMapView;
    private Map mMap;
    private RelativeLayout view_map_header;
    private LinearLayout view_map_header_filter;
    private ImageButton view_maps_bezelswipeindicatorleft_button;
    private ImageButton mLoadMoreButton;
    private TextView attribution;
    private ImageButton mMyLocationButton;
    private ImageButton sharemap_button;
    private ImageButton panel_map_slideup_button;
    private PanelMap mPanelMap;
    // Layers
    private VectorTileLayer mBaseLayer = null;
    /**
     * The building and label layers both read from mBaseLayer. setupLayers creates them once and
     * keeps them even when the base layer is replaced.
     */
    private BuildingLayer mBuildingLayer = null;
    private LabelLayer mLabelLayer = null;
    /**
     * Bitmap overlays for map types 4 and 5. At most one of them is in the layer list at a time,
     * because setMapType removes both before adding either.
     */
    private BitmapTileLayer mWaterColorLayer = null;
    private BitmapTileLayer mTonerLayer = null;
    /**
     * The annotation, current-location and post layers are created lazily in setupLayers and
     * reused after that. Post mode swaps the annotation layer out for the post layer.
     */
    private WorldAnnotationLayer<ExtendedMarkerItem> mWorldAnnotationLayer = null;
    private CurrentLocationLayer<ExtendedMarkerItem> mCurrentLocationLayer = null;
    private PostWorldAnnotationLocationLayer<ExtendedMarkerItem> mPostWorldAnnotationLocationLayer = null;
    // Tile Caches
    private TileCache cacheOsci;
    /**
     * Each cache is disposed before setupLayers replaces it, and disposed again in onDestroy.
     */
    private TileCache cacheToner;
    private TileCache cacheWatercolor;
    // Map gestures listener
    private OnMapGestureListener onMapGestureListener = null;
    /**
     * Replaced wholesale on the main thread by loadFeaturesFromUserData once the user data carries
     * a feature list.
     */
    public List<Feature> mFeatures = new ArrayList<Feature>();
    /**
     * Maps each filter toggle's view id to its checked state. onCreateView adds the three keys,
     * and the filter listener keeps at most one of them true. Iteration follows ascending key
     * order.
     */
    private final SparseBooleanArray mFilterConfig = new SparseBooleanArray();

    // Fields

    private CompoundButton.OnCheckedChangeListener filterListener = new CompoundButton.OnCheckedChangeListener() {

        // Remembers the last button that was switched on. The nested callbacks fired by
        // setChecked(false) below then leave that button alone instead of clearing it.
        int currentCheckedId = 0;

        // Makes the three filters mutually exclusive. Example: explore is on and the user checks
        // my pins. my pins is stored as true and becomes currentCheckedId. Explore and my-zalnero
        // are then forced off, each setChecked(false) re-entering this listener with isChecked
        // false. Finally setFilteredOverlays applies the my-pins mode. If the user unchecks the
        // only active filter, all three entries are false and the annotation layer is switched to
        // its off state.
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Records the new state before the loop, so the loop and the count below already see
            // it.
            mFilterConfig.put(buttonView.getId(), isChecked);
            if (isChecked)
                currentCheckedId = buttonView.getId();

            for (int i = 0; i < mFilterConfig.size(); i++) {
                int key = mFilterConfig.keyAt(i);

                // A key is skipped if it is the button that fired this call or the last one
                // switched on. During a nested uncheck callback, that keeps the newly chosen
                // filter from being cleared.
                if (key != buttonView.getId() && key != currentCheckedId) {
                    mFilterConfig.put(key, false);
                    ((ToggleButton) rootView.findViewById(key)).setChecked(false);
                }
            }

            // Turning a filter off applies no mode here. Only the all-off check below changes the
            // layer in that case.
            if (isChecked)
                setFilteredOverlays(buttonView.getId());

            // Counts filters that are off. When the count equals the number of filters, nothing is
            // selected and the annotation layer is turned off, if it exists.
            int h = 0;
            for (int i = 0; i < mFilterConfig.size(); i++) {
                if (mFilterConfig.get(mFilterConfig.keyAt(i)) == false)
                    h++;
            }
            if (h == mFilterConfig.size())
                if (mWorldAnnotationLayer != null)
                    mWorldAnnotationLayer.activateOffWorldannotations();
        }
    };

    /**
     * Null until the first location update has been handled on the main thread.
     */
    public ExtendedLocation getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Written only inside the main-thread runnable of the LocationUpdate handler.
     * ensureLocationReceived reads it from an executor thread only to decide whether to fetch a
     * location.
     */
    private ExtendedLocation currentLocation;
    /**
     * Set after the first location update that finds a current-location layer. Until then
     * showSingleStappOnMap waits one second first, and every location update runs the centring
     * check, not just movement updates.
     */
    private boolean initialpositioningdone = false;

    protected MapView getMapView() {
        return mMapView;
    }

    public PostWorldAnnotationLocationLayer getPostWorldAnnotationLocationLayer() {
        return mPostWorldAnnotationLocationLayer;
    }

    /**
     * -1 means no type has been applied yet. setMapType ignores a request equal to this value, so
     * onCreateView resets it before applying type 0.
     */
    private int mCurrentMapType = -1;

    /**
     * Flips on every refreshHelper call so that successive one-pixel nudges alternate direction
     * and cancel out.
     */
    boolean refreshToggle = false;

    /**
     * Runs before any view exists, so event handlers that may arrive early check mMap or layer
     * references for null before using them.
     */
    public MapFragment() {
        MainApplication.eventbus.register(this);
        ensureLocationReceived();
    }

    private View.OnClickListener myLocationButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no known location the tap does nothing. Otherwise the map keeps its current
            // zoom, because the existing map position is reused and only its coordinates change.
            // It then animates over 900 ms, and both the map rotation and the compass arrow are
            // reset to north.
            if (currentLocation != null) {
                MapPosition pos = mMap.getMapPosition();
                pos.setPosition(currentLocation.getBestPoint().getLatitude(), currentLocation.getBestPoint().getLongitude());
                mMap.animator().animateTo(900, pos);
                mMap.viewport().setRotation(0);
                mCompassLayer.adjustArrow(0, 0);
            }
        }
    };

    private View.OnLongClickListener updateLocationListener = new View.OnLongClickListener() {

        // Forces a fresh location request, tells other subscribers that a refresh is under way,
        // and shows a toast. Returning false leaves the long press unconsumed, so the view can
        // still deliver the normal click afterwards, which recentres on the stored location.
        @Override
        public boolean onLongClick(View v) {
            RevealPlaceAndLocationService.executeLocationUpdate(true, true, true);
            MainApplication.eventbus.post(new RefreshLocationEvent());
            Toast.makeText(v.getContext(), R.string.updating_location, Toast.LENGTH_LONG).show();
            return false;
        }
    };
    private Compass mCompassLayer;

    /**
     * Set at construction, so a zoom write can happen no earlier than one second after the
     * fragment is created.
     */
    long lastTimeZoomlevelWritten = System.currentTimeMillis();

    /**
     * Builds the screen in a fixed order. Views and listeners are bound first, then the filter
     * states are seeded, features are requested in the background, and layers are built before the
     * first setMapType call, because that call tints the buttons and re-adds layers. The stored
     * zoom level is restored last.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Setting layout
        rootView = inflater.inflate(R.layout.view_maps, container, false);
        // Footer buttons
        map_bottom_buttons = (FrameLayout) rootView.findViewById(R.id.map_bottom_buttons);

        // Map View: Retrieving the map instance and the view
        mMapView = (MapView) rootView.findViewById(R.id.mapholder_mapview);
        // Reassigned in onResume. Code that keeps a reference to the map should read this field
        // again rather than cache it.
        mMap = mMapView.map();
        // Header and other buttons
        view_map_header = (RelativeLayout) rootView.findViewById(R.id.view_map_header);
        view_map_header_filter = (LinearLayout) rootView.findViewById(R.id.view_map_header_filter);
        view_maps_bezelswipeindicatorleft_button = (ImageButton) rootView.findViewById(R.id.view_maps_bezelswipeindicatorleft_button);
        view_maps_bezelswipeindicatorleft_button.setOnClickListener(CommonListener.swipeLeftListener);
        // The header menu buttons toggle the menu
        View.OnClickListener toggleMapMenuListener = CommonListener.toggleMenuListener;
        rootView.findViewById(R.id.header_map_menu_button).setOnClickListener(toggleMapMenuListener);
        rootView.findViewById(R.id.header_backgroundmenu_button).setOnClickListener(toggleMapMenuListener);
        rootView.findViewById(R.id.header_map_swipebarsleft_button).setOnClickListener(toggleMapMenuListener);
        mLoadMoreButton = (ImageButton) rootView.findViewById(R.id.loadMoreZalnero);
        mLoadMoreButton.setOnClickListener(new View.OnClickListener() {
            // Starts at creation time, so taps during the first second after the view is built are
            // ignored as well.
            long lastClick = System.currentTimeMillis();

            @Override
            public void onClick(View v) {
                // Throttle: a tap runs only if more than 1000 ms have passed since the last
                // accepted one. Example: accepted at t=0, a tap at t=800 is ignored and a tap at
                // t=1200 runs.
                if (lastClick + 1000 < System.currentTimeMillis()) {
                    lastClick = System.currentTimeMillis();
                    mWorldAnnotationLayer.queryForMore();
                }
            }
        });
        // mylocation button
        attribution = (TextView) rootView.findViewById(R.id.maps_Attribution);
        mMyLocationButton = (ImageButton) rootView.findViewById(R.id.mapholder_mylocation_button);
        mMyLocationButton.setOnClickListener(myLocationButtonListener);
        mMyLocationButton.setOnLongClickListener(updateLocationListener);
        // footer buttons
        sharemap_button = (ImageButton) rootView.findViewById(R.id.sharemap_button);
        sharemap_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the user data is not loaded yet, getUserData throws, the stack trace is
                // printed and nothing is shared.
                try {
                    ShareDialog.share(null, AndroidZalneroAPIHelper.getUserData().userNickName);
                } catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        panel_map_slideup_button = (ImageButton) rootView.findViewById(R.id.panel_map_slideup_button);
        // PanelMap receives the root view and this fragment. Its mapChooser is later reconfigured
        // when features arrive.
        mPanelMap = new PanelMap(rootView, this);

        // Explore starts as the only active filter. The loop below sets each toggle's state before
        // attaching the listener, so seeding does not fire filterListener.
        mFilterConfig.put(R.id.map_myPinsFilter, false);
        mFilterConfig.put(R.id.map_myZalneroFilter, false);
        mFilterConfig.put(R.id.map_exploreZalneroFilter, true);
        for (int i = 0; i < mFilterConfig.size(); i++) {
            int key = mFilterConfig.keyAt(i);
            ((ToggleButton) rootView.findViewById(key)).setChecked(mFilterConfig.get(key));
            ((ToggleButton) rootView.findViewById(key)).setOnCheckedChangeListener(filterListener);
        }
        // Runs on the executor and returns at once. The feature list arrives later through
        // mHandler.
        loadFeaturesFromUserData();
        // Layers must exist before setMapType, which tints and re-adds them. mCurrentMapType
        // is reset to -1, so the call with 0 is not skipped as "already set".
        setupLayers();
        mCurrentMapType = -1;
        setMapType(0);
        // The existing map position is reused so that only the zoom changes. 14 is used when no
        // zoom level has been stored.
        MapPosition pos = mMap.getMapPosition();
        pos.setZoomLevel(prefs.getInt(PREF_ZOOMLEVEL, 14));
        mMap.setMapPosition(pos);
        // setPreserveEGLContextOnPause exists on GLSurfaceView only from API level 11, hence the
        // version check. Keeping the context avoids reloading GL resources after a pause.
        if (Build.VERSION.SDK_INT >= 11) {
            mMapView.mMap.getGLView().setPreserveEGLContextOnPause(true);
        }
        // The instance is not kept here. It works only through what its constructor sets up on the
        // fragment and the root view.
        new PushNotifications(this, rootView);
        return rootView;
    }

    /**
     * Resumes both the map view and its GL view, then fetches the map again from the view so that
     * mMap points at the current instance.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        mMapView.mMap.getGLView().onResume();
        mMap = mMapView.map();
    }

    /**
     * Only the map view is paused here, while onResume resumes both the map view and the GL view.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * Interface for PostMode Listener
     */
    public interface OnMapGestureListener {
        /**
         * Receives the point of a long press while post mode is active. onMapGesture calls it.
         */
        void onMapPostSTAPPLongClick(Point point);
    }

    /**
     * Sets the Filters on the Map
     *
     * @param buttonId The button that should be enabled - Options are
     *                 R.id.map_myPinsFilter, R.id.map_myZalneroFilter,
     *                 R.id.map_exploreZalneroFilter
     */
    public void setFilteredOverlays(final int buttonId) {

        // Each known id switches the annotation layer into the matching mode. It also re-adds the
        // layer if post mode or anything else has removed it. An unknown id skips the switch and
        // only runs the layer ordering and refresh below.
        switch (buttonId) {
            case R.id.map_myPinsFilter: // Show Pinned Zalnero Only
                mWorldAnnotationLayer.activateMyPinnedWorldannotations();
                if (!mMap.layers().contains(mWorldAnnotationLayer)) {
                    mMap.layers().add(mWorldAnnotationLayer);
                }
                break;
            case R.id.map_myZalneroFilter: // Show OnWorld Zalnero from Me
                mWorldAnnotationLayer.activateMyWorldannotations();
                if (!mMap.layers().contains(mWorldAnnotationLayer)) {
                    mMap.layers().add(mWorldAnnotationLayer);
                }
                break;
            case R.id.map_exploreZalneroFilter: // Show All ZalneroPlaces on the Map
                mWorldAnnotationLayer.activateExploreWorldannotations();
                if (!mMap.layers().contains(mWorldAnnotationLayer)) {
                    mMap.layers().add(mWorldAnnotationLayer);
                }
                break;
            default:
                break;
        }
        ensureCurrentLocationLayerOnTop();
        refreshHelper();
    }

    /**
     * Reapplies every filter whose stored state is true. With the one-at-a-time rule kept by
     * filterListener, that normally means one call. It is used after setMapType has rebuilt the
     * layer stack.
     */
    public void showEnabledFilteredOverlays() {
        for (int i = 0; i < mFilterConfig.size(); i++) {
            int buttonKey = mFilterConfig.keyAt(i);
            if (mFilterConfig.get(buttonKey)) {
                setFilteredOverlays(buttonKey);
            }
        }
    }

    private void ensureLocationReceived() {

        // Runs on the executor because the service call may block. If a location arrived in the
        // meantime, the fetched one is not used.
        MainApplication.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (currentLocation == null) {
                    // The result is used only when the update, its location and its current
                    // location are all present. It then goes through the same handler as event-bus
                    // location updates, which hands the work to the main thread.
                    final LocationUpdate bestPredictedCurrentLocation = RevealPlaceAndLocationService
                            .getorRequestBestLastLocation();
                    if (bestPredictedCurrentLocation != null) {
                        if (bestPredictedCurrentLocation.location != null) {
                            if (bestPredictedCurrentLocation.location.currentlocation != null) {
                                MapFragment.this.onEventBackgroundThread(bestPredictedCurrentLocation);
                            }
                        }
                    }
                }

            }
        });

    }

    /**
     * INVISIBLE rather than GONE keeps the layout space, so the map area does not resize when
     * posting starts. Each null check lets this run before the views are bound.
     */
    private void hideControlsAndHeaders() {

        if (view_map_header != null) {
            view_map_header.setVisibility(View.INVISIBLE);
        }
        if (view_map_header_filter != null) {
            view_map_header_filter.setVisibility(View.INVISIBLE);
        }
        if (sharemap_button != null) {
            sharemap_button.setVisibility(View.INVISIBLE);
        }
        if (view_maps_bezelswipeindicatorleft_button != null) {
            view_maps_bezelswipeindicatorleft_button.setVisibility(View.INVISIBLE);
        }
        if (map_bottom_buttons != null) {
            map_bottom_buttons.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirror of hideControlsAndHeaders, undoing it when post mode ends.
     */
    private void showControlsAndHeader() {

        if (view_map_header != null) {
            view_map_header.setVisibility(View.VISIBLE);
        }
        if (view_map_header_filter != null) {
            view_map_header_filter.setVisibility(View.VISIBLE);
        }
        if (view_maps_bezelswipeindicatorleft_button != null) {
            view_maps_bezelswipeindicatorleft_button.setVisibility(View.VISIBLE);
        }
        if (sharemap_button != null) {
            sharemap_button.setVisibility(View.VISIBLE);
        }
        if (map_bottom_buttons != null) {
            map_bottom_buttons.setVisibility(View.VISIBLE);
        }
    }

    // **********************************************************
    // PostingMode
    // **********************************************************
    public static boolean isStappMode = false;

    /**
     * Activates the Map for Poststapps. Removes nearly all behaviours from the
     * map. So the posting can be done.
     *
     * @param mapGestureListener An interface for a callback on a longpress on the map
     *                           during the poststapp mode
     */
    public void activatePostStappMode(OnMapGestureListener mapGestureListener, int[] mapcoordinates) {

        // isStappMode is static, so it is shared by all instances. The LocationUpdate handler
        // reads it to avoid recentring while posting. The annotation bubble is hidden and its
        // items cleared before the layer is removed. The post layer is removed if present and
        // added again, which leaves it as the last, topmost layer.
        isStappMode = true;
        hideControlsAndHeaders();
        this.onMapGestureListener = mapGestureListener;
        if (mMap.layers().contains(mWorldAnnotationLayer)) {

            mWorldAnnotationLayer.hideBubble();
            mWorldAnnotationLayer.removeAllItems(true);
            mMap.layers().remove(mWorldAnnotationLayer);
        }

        if (mMap.layers().contains(mPostWorldAnnotationLocationLayer))
            mMap.layers().remove(mPostWorldAnnotationLocationLayer);
        if (mCurrentLocationLayer != null) {
            mCurrentLocationLayer.setActivatePopup(false);
        }
        mMap.layers().add(mPostWorldAnnotationLocationLayer);
        refreshHelper();
    }

    /**
     * Deactivates the Poststapp Mode on the Map. Shows the normal Mapbehaviour
     * again.
     */
    public void deactivatePostStappMode() {

        // Reverses activatePostStappMode. The post layer is taken off and emptied, the annotation
        // layer comes back if missing, and the location popup is re-enabled. The location layer is
        // moved back on top, and the map is recentred on the user before the redraw.
        isStappMode = false;
        showControlsAndHeader();
        this.onMapGestureListener = null;

        if (mMap.layers().contains(mPostWorldAnnotationLocationLayer)) {
            mMap.layers().remove(mPostWorldAnnotationLocationLayer);
            mPostWorldAnnotationLocationLayer.removeAllItems(true);
        }

        if (!mMap.layers().contains(mWorldAnnotationLayer))
            mMap.layers().add(mWorldAnnotationLayer);
        if (mCurrentLocationLayer != null)
            mCurrentLocationLayer.setActivatePopup(true);

        ensureCurrentLocationLayerOnTop();
        positionMapToCurrentLocation();
        refreshHelper();
    }

    private void positionMapToCurrentLocation() {
        // Requires a location with at least one geo point. Offset 0 takes the plain centring
        // branch.
        if (currentLocation != null && currentLocation.geoPointLocations != null && currentLocation.geoPointLocations.size() > 0) {
            final GeoPoint realGeoPoint = locationToGeoPoint(currentLocation);
            positionMapToPointAndCalculateTheOffset(realGeoPoint, 0);
        }
    }

    public void positionMapToCurrentLocationWithInSurfaceView(int surfaceViewHeight) {
        // Same as positionMapToCurrentLocation, except the surface view height makes the target
        // land above the map centre instead of at it.
        if (currentLocation != null && currentLocation.geoPointLocations != null && currentLocation.geoPointLocations.size() > 0) {
            final GeoPoint realGeoPoint = locationToGeoPoint(currentLocation);
            positionMapToPointAndCalculateTheOffset(realGeoPoint, surfaceViewHeight);
        }
    }

    public void positionMapToPointWithInSurfaceView(Point point, int surfaceViewHeight) {
        if (point != null) {
            // Converts the GeoJSON point into the map library's GeoPoint. A null point does
            // nothing.
            final GeoPoint realGeoPoint = new GeoPoint(point.getLatitude(),
                    point.getLongitude());
            positionMapToPointAndCalculateTheOffset(realGeoPoint, surfaceViewHeight);
        }
    }

    public void positionMapToPointWithInSurfaceView(GeoPoint point, int surfaceViewHeight) {
        if (point != null) {
            positionMapToPointAndCalculateTheOffset(point, surfaceViewHeight);
        }
    }

    private void positionMapToPointAndCalculateTheOffset(GeoPoint requestedPoint, int surfaceViewHeight) {
        if (mMap != null && mMapView != null) {
            // Height 0 centres the point directly. Any other height moves the target north of the
            // point, using the viewport's current latitude span.
            if (surfaceViewHeight == 0) {
                // RequestedPoint should be placed in the middle
                final GeoPoint animateToPoint = requestedPoint;
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mMap.animator().animateTo(animateToPoint);

                    }
                });

            } else {
                // diff is the centre latitude minus the top latitude, so it is negative. Example:
                // top 48.2 and centre 48.0 give diff -0.2. With a map height of 1000 and a surface
                // of 400, screenpercent is 400 × -0.2 / 1000 = -0.08. The final latitude is the
                // point's latitude + (-0.2 + 0.08), which is 0.12 lower, so the point ends up 0.12
                // north of the new centre.
                final BoundingBox bb = mMap.viewport().getBBox();
                final double lat = bb.getMaxLatitude();
                final double diff = bb.getCenterPoint().getLatitude() - lat;
                final double fullScreenCenter = mMap.getHeight();
                /*
                 * Shift the requested point by the latitude difference between
                 * the map center and its upper border, reduced by the share of
                 * the surface view height in the map height.
                 */
                final double screenpercent = surfaceViewHeight * diff / fullScreenCenter;
                // When the surface height equals the map height, screenpercent equals diff and the
                // shift is zero.
                final double finallatlng = requestedPoint.getLatitude() + (diff - screenpercent);
                final GeoPoint animateToPoint = new GeoPoint(round(finallatlng, 6),
                        requestedPoint.getLongitude());
                // The animation is delayed 300 ms, while the zero-height branch posts without
                // delay. Longitude is never changed, and latitude is rounded to 6 places first.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mMap.animator().animateTo(animateToPoint);
                    }
                }, 300);
            }
        }
    }

    /**
     * Rounds half up to the given number of decimal places, for example round(1.23456789, 6) gives
     * 1.234568. Negative places throw IllegalArgumentException. new BigDecimal(double) keeps the
     * exact binary value, so values that look like they end in 5 can round down.
     */
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    // Extra methods
    public boolean onTouchToMapEvent(MotionEvent event) {
        // Forwards a touch event from outside straight to the map view and returns whether it was
        // consumed.
        return getMapView().onTouchEvent(event);
    }

    /**
     * Fills the given array with the map view's screen position. It needs at least two elements, x
     * then y.
     */
    public void getMapLocationOnScreen(int[] location) {
        getMapView().getLocationOnScreen(location);
    }

    public BoundingBox getCurrentBoundingBox() {
        BoundingBox bb = null;
        // Returns null when the lookup throws, for example when getMapView() returns null because
        // the view has not been created yet.
        try {
            bb = getMapView().map().viewport().getBBox();
        } catch (Exception e) {
            // Do nothing
        }
        return bb;
    }

    public void showSingleStappOnMap(final WorldAnnotation worldAnnotation) {
        // If the map is missing or no location has positioned it yet, the work waits 1000 ms so
        // the first location update can move the map before this animation.
        int delay = 0;
        if (mMap == null || !initialpositioningdone)
            delay = 1000;
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Checked again because the delayed runnable runs later than it was posted.
                if (mMap != null) {
                    mMap.animator().animateTo(locationToGeoPoint(worldAnnotation.position));
                    // Adds the annotation to the layer if needed and returns the filter mode under
                    // which it is shown.
                    final EMode neededmode = mWorldAnnotationLayer
                            .ensureWorldAnnotationAdded(worldAnnotation);
                    final int position = mWorldAnnotationLayer.getPositionof(worldAnnotation);
                    // -1 means the annotation is not visible under the active filter, so the
                    // matching toggle is switched on first.
                    if (position != -1) {
                        mWorldAnnotationLayer.showBubbleOnItem(position);
                    } else {
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                // setChecked fires filterListener synchronously, which switches
                                // the layer mode through setFilteredOverlays. The position lookup
                                // that follows therefore runs against the new mode.
                                if (neededmode
                                        .equals(EMode.ONLY_MY_ZALNERO))
                                    ((ToggleButton) rootView
                                            .findViewById(R.id.map_myZalneroFilter))
                                            .setChecked(true);
                                else if (neededmode
                                        .equals(EMode.MY_PINNED_ZALNERO))
                                    ((ToggleButton) rootView
                                            .findViewById(R.id.map_myPinsFilter))
                                            .setChecked(true);
                                else if (neededmode
                                        .equals(EMode.EXPLORE))
                                    ((ToggleButton) rootView
                                            .findViewById(R.id.map_exploreZalneroFilter))
                                            .setChecked(true);
                                final int position = mWorldAnnotationLayer.getPositionof(worldAnnotation);
                                mWorldAnnotationLayer.showBubbleOnItem(position);
                            }
                        });

                    }
                    // After a second, move to the worldannotation again if it
                    // is not inside the visible area
                    mHandler.postDelayed(new Runnable() {

                        // If the first animation was overridden, for example by location centring,
                        // and the annotation is outside the viewport after one second, the map is
                        // moved to it again.
                        @Override
                        public void run() {
                            if (!mMap.viewport().getBBox()
                                    .contains(locationToGeoPoint(worldAnnotation.position)))
                                mMap.animator().animateTo(locationToGeoPoint(worldAnnotation.position));

                        }
                    }, 1000);
                }
            }
        }, delay);
    }

    /**
     * Sets the attribution text and color and rebuilds its drawing cache.
     */
    private static void setMapAttribution(TextView attribution, int resID, int color) {
        // The drawing cache is turned off while text and colour change and turned back on
        // afterwards, so the rebuilt cache shows the new content.
        attribution.setDrawingCacheEnabled(false);
        attribution.setText(resID);
        attribution.setTextColor(color);
        attribution.setDrawingCacheEnabled(true);

        // UNSPECIFIED specs measure the text at its natural size. layout then gives it those
        // bounds at the origin so buildDrawingCache has a non-empty size to render.
        attribution.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        attribution.layout(0, 0,
                attribution.getMeasuredWidth(),
                attribution.getMeasuredHeight());

        attribution.buildDrawingCache(true);
    }

    public void setMapType(int newMapType) {
        // A repeated request only logs. Nothing is re-tinted and no layers are rebuilt.
        if (mCurrentMapType == newMapType)
            Log.d("MapTypes", "map type already set");
        else {
            // Recorded before the switch, so an unknown value is stored too, and a repeat of that
            // same unknown value is skipped.
            mCurrentMapType = newMapType;
            // Clears both bitmap overlays first, so switching for example from 4 to 5 leaves only
            // the toner layer.
            removeBitmapLayersFromMap();

            switch (newMapType) {
                // Each case sets a vector theme, the pin and info-window colours, and one tint.
                // The tint is stored in mButtonColor and applied with MULTIPLY to the compass
                // arrow and the four map buttons. The attribution text ends each case. mutate()
                // gives each drawable its own state, so the filter does not reach other views that
                // share the same resource.
                case 0: // Default
                    mMap.setTheme(VtmThemes.DEFAULT);
                    mWorldAnnotationLayer.setPinsInfoWindowColor(res.getColor(R.color.zalnero_light_grey_transparent));
                    mWorldAnnotationLayer.setPinsColor(res.getColor(R.color.zalnero_pink_transparent));
                    mButtonColor = res.getColor(R.color.zalnero_lightblack);
                    mCompassLayer.getArrowView().getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mLoadMoreButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mMyLocationButton.getDrawable().mutate().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    sharemap_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    panel_map_slideup_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    setMapAttribution(attribution, R.string.oscim_attribution, mButtonColor);
                    break;
                case 1:// Newtron
                    mMap.setTheme(VtmThemes.NEWTRON);
                    mWorldAnnotationLayer.setPinsInfoWindowColor(Color.parseColor(MainApplication
                            .getAppContext().getString(R.color.zalnero_light_grey_transparent)));
                    mWorldAnnotationLayer.setPinsColor(res.getColor(R.color.zalnero_green_transparent));
                    mButtonColor = res.getColor(R.color.zalnero_light_grey);
                    mCompassLayer.getArrowView().getDrawable().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mLoadMoreButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mMyLocationButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    sharemap_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    panel_map_slideup_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    setMapAttribution(attribution, R.string.oscim_attribution, mButtonColor);
                    break;
                case 2:// Osmarender
                    mMap.setTheme(VtmThemes.OSMARENDER);
                    mWorldAnnotationLayer.setPinsInfoWindowColor(res.getColor(R.color.zalnero_orange_transparent));
                    mWorldAnnotationLayer.setPinsColor(res.getColor(R.color.zalnero_orange_transparent));
                    mButtonColor = res.getColor(R.color.zalnero_lightblack);
                    mCompassLayer.getArrowView().getDrawable().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mLoadMoreButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mMyLocationButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    sharemap_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    panel_map_slideup_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    setMapAttribution(attribution, R.string.oscim_attribution, mButtonColor);
                    break;
                case 3:// Tron
                    mMap.setTheme(VtmThemes.TRONRENDER);
                    mWorldAnnotationLayer.setPinsInfoWindowColor(Color.parseColor(MainApplication
                            .getAppContext().getString(R.color.zalnero_blue_transparent)));
                    mWorldAnnotationLayer.setPinsColor(res.getColor(R.color.zalnero_blue_transparent));
                    mButtonColor = res.getColor(R.color.zalnero_light_grey);
                    mCompassLayer.getArrowView().getDrawable().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mLoadMoreButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mMyLocationButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    sharemap_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    panel_map_slideup_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    setMapAttribution(attribution, R.string.oscim_attribution, mButtonColor);
                    break;
                case 4: // Watercolor
                    // The bitmap overlay is added before addLogicLayers, so buildings, labels,
                    // annotations and the location marker are all drawn above it.
                    mMap.layers().add(mWaterColorLayer);
                    mMap.setTheme(VtmThemes.OSMARENDER);
                    mWorldAnnotationLayer.setPinsInfoWindowColor(res.getColor(R.color.zalnero_light_grey));
                    mWorldAnnotationLayer.setPinsColor(res.getColor(R.color.zalnero_pink_transparent));
                    mButtonColor = res.getColor(R.color.zalnero_lightblack);
                    mCompassLayer.getArrowView().getDrawable().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mLoadMoreButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mMyLocationButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    sharemap_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    panel_map_slideup_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    setMapAttribution(attribution, R.string.watercolor_attribution, mButtonColor);
                    break;
                case 5: // Toner
                    // Same layering as watercolor: toner tiles go below the logic layers added
                    // afterwards.
                    mMap.layers().add(mTonerLayer);
                    mMap.setTheme(VtmThemes.TRONRENDER);
                    mWorldAnnotationLayer.setPinsInfoWindowColor(Color.parseColor(MainApplication
                            .getAppContext().getString(R.color.zalnero_neongreen_transparent)));
                    mWorldAnnotationLayer.setPinsColor(res.getColor(R.color.zalnero_pink_transparent));
                    mButtonColor = res.getColor(R.color.zalnero_pink);
                    mCompassLayer.getArrowView().getDrawable().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mLoadMoreButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    mMyLocationButton.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    sharemap_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    panel_map_slideup_button.getDrawable().mutate().setColorFilter(mButtonColor, PorterDuff.Mode.MULTIPLY);
                    setMapAttribution(attribution, R.string.toner_attribution, mButtonColor);
                    break;
                // Logs only. The layers below are still rebuilt with the previous colours and
                // theme.
                default:
                    Log.e("MapType", "Maptype not implemented");
                    break;
            }
            // Layers are re-added and the filter reapplied after the theme and overlays change,
            // and the map is then nudged so everything redraws.
            addLogicLayers();
            showEnabledFilteredOverlays();
            refreshHelper();
        }
    }

    private void setupLayers() {
        // Any exception is printed and swallowed. Layers not yet created stay null, and later
        // calls such as setMapType would then fail on them.
        try {
            // Initializing TileSources
            OSciMap4TileSource mOSciMap4TileSource = new OSciMap4TileSource();
            // An existing cache is disposed before a new one opens, so calling setupLayers again
            // does not leave the old cache open. Each cache size is set to 1024 × 512 = 524288.
            if (cacheOsci != null)
                cacheOsci.dispose();
            cacheOsci = new TileCache(rootView.getContext(), null, "opensciencemap-tiles.db");
            cacheOsci.setCacheSize(1024 * 512);
            // The vector tile source returned by setBaseMap becomes mBaseLayer, the data source
            // for the building and label layers created below.
            mOSciMap4TileSource.setCache(cacheOsci);

            // Setting Base layer
            mBaseLayer = mMap.setBaseMap(mOSciMap4TileSource);

            // ---------------------------------------------------------------
            // Bitmap tile layers
            // Water color
            TileSource tsWatercolor = DefaultSources.STAMEN_WATERCOLOR.build();
            // The stock watercolor and toner sources are cast to UrlTileSource to attach a disk
            // cache, which assumes that is what build() returns.
            if (cacheWatercolor != null)
                cacheWatercolor.dispose();
            cacheWatercolor = new TileCache(rootView.getContext(), null, "STAMEN_WATERCOLOR.db");
            cacheWatercolor.setCacheSize(1024 * 512);
            ((UrlTileSource) tsWatercolor).setCache(cacheWatercolor);
            mWaterColorLayer = new BitmapTileLayer(mMap, tsWatercolor);
            // Toner
            TileSource tsToner = DefaultSources.STAMEN_TONER.build();
            if (cacheToner != null)
                cacheToner.dispose();
            cacheToner = new TileCache(rootView.getContext(), null, "STAMEN_TONER.db");
            cacheToner.setCacheSize(1024 * 512);
            ((UrlTileSource) tsToner).setCache(cacheToner);
            mTonerLayer = new BitmapTileLayer(mMap, tsToner);

            // Initializing Logic layers
            if (mBuildingLayer == null)
                mBuildingLayer = new BuildingLayer(mMap, mBaseLayer);
            // Created only when still null, so later calls keep the existing building, label and
            // annotation layers even when the base layer is new.
            if (mLabelLayer == null)
                mLabelLayer = new LabelLayer(mMap, mBaseLayer);
            if (mWorldAnnotationLayer == null)
                mWorldAnnotationLayer = new WorldAnnotationLayer<ExtendedMarkerItem>(mMapView, getActivity());
            // The compass is the only layer added to the map here. The others are added by
            // addLogicLayers or by post mode.
            if (mCompassLayer == null) {
                mCompassLayer = new Compass(rootView, mMap);
            }
            if (!mMap.layers().contains(mCompassLayer))
                mMap.layers().add(mCompassLayer);
            // The current-location and post layers get this fragment so they can call back into
            // it, for example onMapGesture and setCurrentZoomlevel.
            if (mCurrentLocationLayer == null)
                mCurrentLocationLayer = new CurrentLocationLayer<ExtendedMarkerItem>(mMapView, getActivity(), this);
            if (mPostWorldAnnotationLocationLayer == null)
                mPostWorldAnnotationLocationLayer = new PostWorldAnnotationLocationLayer<ExtendedMarkerItem>(
                        mMapView, getActivity(), this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addLogicLayers() {
        // Removing then adding moves each layer to the end of the list. Afterwards the order is
        // buildings, labels, annotations, current location, with the location marker topmost.
        if (mMap.layers().contains(mBuildingLayer))
            mMap.layers().remove(mBuildingLayer);
        mMap.layers().add(mBuildingLayer);

        if (mMap.layers().contains(mLabelLayer))
            mMap.layers().remove(mLabelLayer);
        mMap.layers().add(mLabelLayer);

        if (mMap.layers().contains(mWorldAnnotationLayer))
            mMap.layers().remove(mWorldAnnotationLayer);
        mMap.layers().add(mWorldAnnotationLayer);

        if (mMap.layers().contains(mCurrentLocationLayer))
            mMap.layers().remove(mCurrentLocationLayer);
        mMap.layers().add(mCurrentLocationLayer);
    }

    private void removeBitmapLayersFromMap() {
        // Does nothing before onCreateView has bound the map. Either overlay may also be absent.
        if (mMapView != null && mMap != null) {
            // Toggle off extra layers
            if (mTonerLayer != null && mMap.layers().contains(mTonerLayer))
                mMap.layers().remove(mTonerLayer);
            if (mWaterColorLayer != null && mMap.layers().contains(mWaterColorLayer))
                mMap.layers().remove(mWaterColorLayer);
        }
    }

    public void refreshHelper() {
        // Moves the viewport one pixel up or down, alternating on each call, then asks for a full
        // map update. Two calls in a row bring the viewport back to where it started. It touches
        // the map directly, so background callers post to the map or handler first.
        if (refreshToggle) {
            mMap.viewport().moveMap(0, 1);
            refreshToggle = false;
        } else {
            mMap.viewport().moveMap(0, -1);
            refreshToggle = true;
        }
        mMap.updateMap(true);
    }

    // **********************************************************
    // Fragment Visibility Interface
    // **********************************************************
    @Override
    public void onGettingVisible() {
        // Fetches more annotations when the fragment becomes visible. Exceptions are ignored.
        try {
            if (mWorldAnnotationLayer != null)
                mWorldAnnotationLayer.queryForMore();
        } catch (Exception e) {
        }
    }

    @Override
    public void onGettingInvisible() {
        // Collapses the sliding panel when the fragment is hidden, so it does not come back
        // expanded. Exceptions are ignored.
        try {
            if (mPanelMap != null) {
                mPanelMap.mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        } catch (Exception e) {
        }
    }

    // **********************************************************
    // Helper Methods
    // **********************************************************
    public static final GeoPoint locationToGeoPoint(ExtendedLocation location) {
        // Uses the location's best point. The location must not be null.
        return new GeoPoint(
                location.getBestPoint().getLatitude(),
                location.getBestPoint().getLongitude());
    }

    @Override
    public void onDestroy() {
        // Unregisters first so that no event handler runs against layers that are being detached
        // or caches that are being disposed.
        super.onDestroy();
        MainApplication.eventbus.unregister(this);
        if (mCompassLayer != null)
            mCompassLayer.onDetach();
        if (mWorldAnnotationLayer != null)
            mWorldAnnotationLayer.onDetach();
        // dispose tile caches
        if (cacheToner != null)
            cacheToner.dispose();
        if (cacheOsci != null)
            cacheOsci.dispose();
        if (cacheWatercolor != null)
            cacheWatercolor.dispose();
    }

    public void ensureWorldAnnotationLayerOnTop() {
        // Does nothing if the layer is already last. Otherwise it is moved to the end, or added if
        // it was missing.
        if (mMap != null
                && mWorldAnnotationLayer != null
                && mMap.layers().indexOf(mWorldAnnotationLayer) != mMap.layers().size() - 1) {
            // worldannotationlayer is not yet the topmost layer.
            if (mMap.layers().contains(mWorldAnnotationLayer)) {
                mMap.layers().remove(mWorldAnnotationLayer);
            }
            mMap.layers().add(mWorldAnnotationLayer);
        }
    }

    public void ensureCurrentLocationLayerOnTop() {
        // Accepted positions are last, or second to last with the post layer last. Example with n
        // layers: location at n-2 and post layer at n-1 stays as is. Location at n-2 with some
        // other layer last is moved to the end.
        if (mMap != null
                && mCurrentLocationLayer != null
                && mMap.layers().indexOf(mCurrentLocationLayer) != mMap.layers().size() - 1) {
            // Current location layer should be on top, or directly below a topmost post layer.
            if (mMap.layers().indexOf(mCurrentLocationLayer) != mMap.layers().size() - 2
                    || mMap.layers().indexOf(mPostWorldAnnotationLocationLayer) != mMap.layers().size() - 1) {
                if (mMap.layers().contains(mCurrentLocationLayer)) {
                    mMap.layers().remove(mCurrentLocationLayer);
                }
                mMap.layers().add(mCurrentLocationLayer);
            }
        }
    }

    // **********************************************************
    // Eventbus Handlers
    // **********************************************************
    public void onEventBackgroundThread(final AnnotationAddedToUserSavings event) {
        // Called on a background thread. The work is posted to the map so the layer is changed on
        // its thread. Events that arrive before the map exists are dropped.
        if (mMap != null) {
            mMap.post(new Runnable() {

                @Override
                public void run() {
                    if (event.addedAnnotation != null) {

                        mWorldAnnotationLayer
                                .updateWorldAnnotationPinState(event.addedAnnotation);
                        refreshHelper();
                    }
                }
            });
        }
    }

    /**
     * Delivered on the main thread, so the layer is updated directly without posting.
     */
    public void onEventMainThread(final UpdatedWorldAnnotation event) {
        if (mMap != null) {
            if (event.updatedWorldAnnotation != null) {
                mWorldAnnotationLayer.updateWorldAnnotation(event.updatedWorldAnnotation);
                refreshHelper();
            }
        }
    }

    /**
     * Same path as additions: the pin state is recomputed from the annotation itself.
     */
    public void onEventBackgroundThread(final AnnotationRemovedFromUserSavings event) {
        if (mMap != null) {
            mMap.post(new Runnable() {

                @Override
                public void run() {
                    if (event.removedAnnotation != null) {
                        mWorldAnnotationLayer
                                .updateWorldAnnotationPinState(event.removedAnnotation);
                        refreshHelper();
                    }
                }
            });
        }
    }

    /**
     * Makes the posted annotation appear and moves its layer to the top so the new pin is not
     * hidden.
     */
    public void onEventBackgroundThread(final AnnotationPostDone event) {
        if (mMap != null) {
            mMap.post(new Runnable() {

                @Override
                public void run() {
                    if (event.worldAnnotation != null) {

                        mWorldAnnotationLayer
                                .ensureWorldAnnotationAdded(event.worldAnnotation);
                        ensureWorldAnnotationLayerOnTop();
                        refreshHelper();
                    }
                }
            });
        }
    }

    /**
     * Same handling as a finished post, applied to the annotation still being posted.
     */
    public void onEventBackgroundThread(final PostInProgress event) {
        if (mMap != null) {
            mMap.post(new Runnable() {

                @Override
                public void run() {
                    if (event.postedAnnotationInprogress != null) {
                        mWorldAnnotationLayer
                                .ensureWorldAnnotationAdded(event.postedAnnotationInprogress);
                        ensureWorldAnnotationLayerOnTop();
                        refreshHelper();
                    }
                }

            });
        }
    }

    /**
     * The nickname reaches the annotation layer at once. The location layer's picture is set one
     * second later, and the feature list is fetched again.
     */
    public void onEventMainThread(final MyUserDataLoadedEvent event) {
        if (mWorldAnnotationLayer != null)
            mWorldAnnotationLayer.setUserFqNickname(event.userData.userNickName.uniqueNickName);
        if (mCurrentLocationLayer != null) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mCurrentLocationLayer.setUserPicture(event.userData.userNickName);
                }
            }, 1000);
        }

        loadFeaturesFromUserData();
    }

    public void onEventBackgroundThread(PictureUploadResultEvent uploaded) {
        // Reacts only to uploads from the profile picture requestor. setUserPicture(null) is
        // posted to the main thread.
        if (uploaded.uploadRequestor.equals(PictureUploadRequestor.EPictureRequestor.ProfilePictureUploadRequestor)
                && !uploaded.equals(PictureUploadResultEvent.EUploadResultState.UPLOAD_FAILED)) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mCurrentLocationLayer != null) {
                        mCurrentLocationLayer.setUserPicture(null);
                    }
                }
            });
        }
    }

    public void onEventBackgroundThread(final LocationUpdate event) {
        // Everything runs on the main thread. The stored location is replaced first, even when the
        // map is not ready, so later calls to getCurrentLocation return it.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                MapFragment.this.currentLocation = event.location.currentlocation;
                if (mMapView != null && mMap != null && currentLocation != null) {
                    // update both walayer and currentloclayer
                    if (mWorldAnnotationLayer != null)
                        mWorldAnnotationLayer.setUserLocation(event.location.currentlocation);
                    if (mCurrentLocationLayer != null) {
                        mCurrentLocationLayer.repositionCurrentLocationIcon();
                        // Centring is considered only before the first positioning or for MOVEMENT
                        // updates.
                        if (!initialpositioningdone
                                || (event.location.geoPointLocationUpdateType != null && ELocationUpdateType.MOVEMENT
                                .equals(event.location.geoPointLocationUpdateType))) {
                            // In post mode the map is never moved. Otherwise it moves only when
                            // the location is outside the current viewport.
                            boolean shouldcenteronCurrentloc = !isStappMode;
                            if (shouldcenteronCurrentloc && !mMap.viewport().getBBox()
                                    .contains(locationToGeoPoint(currentLocation))) {
                                positionMapToCurrentLocation();
                            }

                            // The annotation layer's first query has to wait for a user location,
                            // so it starts here on the first pass only.
                            if (!initialpositioningdone) {
                                // Initialize here because userlocation is only
                                // now available
                                if (mWorldAnnotationLayer != null)
                                    mWorldAnnotationLayer.initializeWithCurrentMapPosition();
                            }
                            // Set only when a current-location layer exists, so updates that
                            // arrive before layer setup repeat this block.
                            initialpositioningdone = true;
                        }
                    }
                    // Runs for every update that reaches this point, whether or not the map moved.
                    refreshHelper();
                }

            }
        });
    }

    /**
     * Only starts the background load, so running on a background thread is fine.
     */
    public void onEventBackgroundThread(final NewFeaturesGrantedEvent event) {
        loadFeaturesFromUserData();
    }

    /**
     * Delivered on the main thread, so the annotation is removed directly.
     */
    public void onEventMainThread(final AnnotationDeleted event) {
        if (mWorldAnnotationLayer != null)
            mWorldAnnotationLayer.removeWorldAnnotation(event.deletedAnnotation);
    }

    /**
     * Asks the annotation layer for fresh data when the app resumes.
     */
    public void onEventMainThread(final UpdateAppResume event) {
        if (mWorldAnnotationLayer != null)
            mWorldAnnotationLayer.queryForUpdate();
    }

    /**
     * Loads the features from the user account and configures the map chooser buttons
     */
    private void loadFeaturesFromUserData() {
        // Runs on the executor because getUserData may throw while loading and the retries sleep.
        MainApplication.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                // Unregistered users have no features, so the map chooser keeps its current
                // buttons.
                if (!AndroidZalneroAPIHelper.isRegisteredUser()) return;
                // Five attempts about 300 ms apart, roughly 1.5 s in total. A missing feature
                // list, a not-yet-loaded exception and any other exception all use one attempt.
                // Success posts the list to the main thread and stops.
                int counter = 5;
                while (counter > 0) {
                    try {
                        UserData ud = AndroidZalneroAPIHelper.getUserData();
                        if (ud != null) {
                            if (ud.features != null) {
                                final List<Feature> udfeatures = ud.features;
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        mFeatures = udfeatures;
                                        if (mPanelMap != null
                                                && mPanelMap.mapChooser != null)
                                            mPanelMap.mapChooser.configureButtons();
                                    }
                                });
                                break;
                            }
                        }
                        // No features yet: retry like when the user data is not loaded
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e1) {
                        }
                        counter--;
                    } catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
                        // Only wait for 1,5 seconds more
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e1) {
                        }
                        counter--;
                    } catch (Exception e) {
                        // Only wait for 1,5 seconds more
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e1) {
                        }
                        counter--;
                    }
                }
            }
        });
    }

    /**
     * Throttled write of the zoom level. Calls within one second of the last accepted call are
     * dropped, not delayed, so only the first level in a quick burst may be stored. The stored
     * value changes only when it differs, and commit() writes synchronously.
     */
    public void setCurrentZoomlevel(int zoomLevel) {
        if (lastTimeZoomlevelWritten + 1000 < System.currentTimeMillis()) {
            if (prefs.getInt(PREF_ZOOMLEVEL, 14) != zoomLevel)
                prefs.edit().putInt(PREF_ZOOMLEVEL, zoomLevel).commit();
            // The timestamp moves even when the value was unchanged and nothing was written.
            lastTimeZoomlevelWritten = System.currentTimeMillis();
        }
    }

    /**
     * Long presses reach the post listener only while post mode is active. Otherwise they are
     * ignored.
     */
    public void onMapGesture(Point point) {
        if (onMapGestureListener != null)
            onMapGestureListener.onMapPostSTAPPLongClick(point);
    }
}
