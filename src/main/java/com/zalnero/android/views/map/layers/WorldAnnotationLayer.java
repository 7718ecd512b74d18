/*
 * Shows world annotations as markers on a vector map overlay. The markers come from four static
 * annotation lists, joined by a multi-list wrapper and turned into marker items through a
 * transforming list. The mode methods choose which lists are active, tell the shared accessor and
 * adapter, and close the info bubble if its item drops out. The adapter's data-set observer
 * re-populates the overlay and nudges the map to redraw. Touches are counted, and 600 ms after the
 * last finger lifts a scheduled check compares the viewport with the last load center, zoom and
 * radius to decide between querying more and a total refresh. Loading callbacks size and place a
 * spinner over the load area on the UI thread.
 */
package com.zalnero.android.views.map.layers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.views.explore.annotationslist.ExploreAnnotationsList;
import com.zalnero.android.views.map.MapFragment;
import com.zalnero.android.views.map.helpers.ImmutableMultiListWrapper;
import com.zalnero.android.views.map.helpers.TransformedListIterator;
import com.zalnero.android.views.map.helpers.TransformingRandomAccessList;
import com.zalnero.android.views.map.marker.ZalneroInfoWindow;
import com.zalnero.android.views.map.marker.ZalneroMarkerSymbol;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.WorldAnnotation;
import com.visualdenim.schooltraq.ProgressWheel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.geojson.geometry.Point;
import org.magicwerk.brownies.collections.GapList;
import org.oscim.android.ExtendedMarkerItem;
import org.oscim.android.ItemizedOverlayWithBubble;
import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.map.Map;
import org.oscim.map.ViewController;

/**
 * Besides drawing markers, listens to map events and to load progress from the shared accessor.
 * All annotation data lives in static fields, so every instance of this layer shares it.
 */
public class WorldAnnotationLayer<Item extends ExtendedMarkerItem> extends ItemizedOverlayWithBubble<Item>
        implements Map.UpdateListener, MapWorldAnnotationsContentProviderAccessor.OnLoadingProgressListener {

    static final boolean DEBUG = false;

    /**
     * Read once, when the class is first loaded, from the application context rather than from the
     * constructor's context.
     */
    private static Resources res = MainApplication.getAppContext().getResources();
    public final static int defaultSymbolColor = res.getColor(R.color.zalnero_pink_transparent);
    public final static int defaultInfoWindowColor = res.getColor(R.color.zalnero_light_grey_transparent);
    /**
     * One symbol object serves every layer instance, so setSymbolColor swapping its bitmap
     * recolours pins on all of them. The 1.2f factor matches the one setSymbolColor uses.
     */
    static ZalneroMarkerSymbol mZalneroSymbol = new ZalneroMarkerSymbol(
            ZalneroMarkerSymbol.createbitmap(defaultSymbolColor, 1.2f, getPinDrawable()));

    /**
     * Guids of annotations the layer holds; removeWorldAnnotation asks the adapter only for guids
     * in this set, and clearAllLists empties it with the lists.
     */
    public static Set<String> containedItems = new HashSet<String>(30);

    static List<WorldAnnotation> myUnpinnedWorldAnnotations = new GapList<WorldAnnotation>();
    static List<WorldAnnotation> myPinnedWorldAnnotations = new GapList<WorldAnnotation>();
    static List<WorldAnnotation> myPinsOfOthers = new GapList<WorldAnnotation>();
    static List<WorldAnnotation> exploreAnnotationsUnpinned = new GapList<WorldAnnotation>();
    /**
     * The order here fixes the indices used by setListActive: 0 my unpinned, 1 my pinned, 2 pins
     * of others, 3 explore unpinned.
     */
    static List<WorldAnnotation>[] completeList = new List[]{myUnpinnedWorldAnnotations, myPinnedWorldAnnotations, myPinsOfOthers, exploreAnnotationsUnpinned};
    /**
     * Read through size() and get(i) as one indexed list over the four lists, with setListActive
     * deciding which of them take part.
     */
    static ImmutableMultiListWrapper<WorldAnnotation> immutableMultiListWrapper = new ImmutableMultiListWrapper<WorldAnnotation>(completeList);

    /**
     * Each call builds a new marker, so markers are not cached between reads of viewportList.
     */
    static final TransformedListIterator.Function<WorldAnnotation, ExtendedMarkerItem> WorldAnnotationToExtendedMarker = new TransformedListIterator.Function<WorldAnnotation, ExtendedMarkerItem>() {
        @Override
        public ExtendedMarkerItem apply(WorldAnnotation wa) {
            // Title and description are empty; the bubble code finds the annotation through the
            // related object instead.
            ExtendedMarkerItem marker = new ExtendedMarkerItem("", "", MapFragment.locationToGeoPoint(wa.position));

            // Other methods cast getRelatedObject() back to WorldAnnotation to compare guids with
            // the open bubble.
            marker.setRelatedObject(wa);

            return marker;
        }
    };

    /**
     * Earth's equatorial circumference in metres.
     */
    public static final double EARTH_CIRCUMFERENCE = 4.0075016686E7D;

    /**
     * Handed to the overlay as its item list, so the overlay sees the active annotations as
     * markers through WorldAnnotationToExtendedMarker.
     */
    static List<ExtendedMarkerItem> viewportList
            = new TransformingRandomAccessList<WorldAnnotation, ExtendedMarkerItem>(immutableMultiListWrapper, WorldAnnotationToExtendedMarker);
    static EMode currentMode = EMode.EXPLORE;
    static MapWorldAnnotationsContentProviderAccessor waAccessor =
            new MapWorldAnnotationsContentProviderAccessor(EMode.EXPLORE);

    /**
     * Shared by all instances; each constructor registers its own observer on it.
     */
    static MapOverlayContentProviderAdapter adapter =
            new MapOverlayContentProviderAdapter(MainApplication.getCurrentActivityAppContext(), null, waAccessor);


    /**
     * Acts only if the accessor or the adapter reports that the nickname changed. Every held
     * annotation is then re-added through the adapter, which places it again under the new
     * nickname before the reset and repopulate.
     */
    public void setUserFqNickname(String fqnickname) {
        boolean updatedNicknameAcccessor = waAccessor.changeUserFqNickname(fqnickname);
        boolean updatedNicknameAdapter = adapter.changeUserFqNickname(fqnickname);

        if (updatedNicknameAcccessor || updatedNicknameAdapter) {

            // The copy is needed because clearAllLists empties the very lists being read; it is
            // pre-sized to their combined length and keeps their order.
            List<WorldAnnotation> backup = new GapList<WorldAnnotation>(myUnpinnedWorldAnnotations.size()
                    + myPinnedWorldAnnotations.size()
                    + myPinsOfOthers.size()
                    + exploreAnnotationsUnpinned.size());

            backup.addAll(myUnpinnedWorldAnnotations);
            backup.addAll(myPinnedWorldAnnotations);
            backup.addAll(myPinsOfOthers);
            backup.addAll(exploreAnnotationsUnpinned);

            clearAllLists();
            for (WorldAnnotation wa : backup) {
                adapter.ensureWorldAnnotationAdded(wa);
            }

            adapter.reset();
            populate();
        }
    }

    /**
     * Locks on the class, since the lists and set are static and shared between instances.
     */
    private static synchronized void clearAllLists() {
        containedItems.clear();
        myUnpinnedWorldAnnotations.clear();
        myPinnedWorldAnnotations.clear();
        myPinsOfOthers.clear();
        exploreAnnotationsUnpinned.clear();
    }

    /**
     * Shows only the user's own annotations, pinned and unpinned.
     */
    public void activateMyWorldannotations() {
        immutableMultiListWrapper.setListActive(0, true);
        immutableMultiListWrapper.setListActive(1, true);
        immutableMultiListWrapper.setListActive(2, false);
        immutableMultiListWrapper.setListActive(3, false);
        waAccessor.setMode(EMode.ONLY_MY_ZALNERO);
        currentMode = EMode.ONLY_MY_ZALNERO;
        switchMode();
        adapter.reset();
    }

    /**
     * Adds others' pins to the user's own annotations; explore results stay hidden.
     */
    public void activateMyPinnedWorldannotations() {
        immutableMultiListWrapper.setListActive(0, true);
        immutableMultiListWrapper.setListActive(1, true);
        immutableMultiListWrapper.setListActive(2, true);
        immutableMultiListWrapper.setListActive(3, false);
        waAccessor.setMode(EMode.MY_PINNED_ZALNERO);
        currentMode = EMode.MY_PINNED_ZALNERO;
        switchMode();
        adapter.reset();
    }

    /**
     * Enables all four lists; unlike the other switches it does not reset the adapter.
     */
    public void activateExploreWorldannotations() {
        immutableMultiListWrapper.setListActive(0, true);
        immutableMultiListWrapper.setListActive(1, true);
        immutableMultiListWrapper.setListActive(2, true);
        immutableMultiListWrapper.setListActive(3, true);
        waAccessor.setMode(EMode.EXPLORE);
        currentMode = EMode.EXPLORE;
        switchMode();
    }

    /**
     * Hides every list, then nudges the map so the removed markers are redrawn away.
     */
    public void activateOffWorldannotations() {
        immutableMultiListWrapper.setListActive(0, false);
        immutableMultiListWrapper.setListActive(1, false);
        immutableMultiListWrapper.setListActive(2, false);
        immutableMultiListWrapper.setListActive(3, false);
        waAccessor.setMode(EMode.OFF);
        currentMode = EMode.OFF;
        switchMode();
        adapter.reset();
        refreshHelper();
    }

    /**
     * Hides all lists but leaves the accessor mode and currentMode as they were.
     */
    public void activateSelectedWorldannotations() {
        immutableMultiListWrapper.setListActive(0, false);
        immutableMultiListWrapper.setListActive(1, false);
        immutableMultiListWrapper.setListActive(2, false);
        immutableMultiListWrapper.setListActive(3, false);
        switchMode();
        adapter.reset();
    }


    /**
     * The unchecked cast passes the static transforming list to the overlay; its elements are
     * ExtendedMarkerItem objects built by WorldAnnotationToExtendedMarker.
     */
    public WorldAnnotationLayer(final MapView map, Context context) {
        super(map, context, mZalneroSymbol, (List<Item>) (List) viewportList,
                new ZalneroInfoWindow(map, defaultInfoWindowColor));

        this.adapter.setDataLoadProgress(waAccessor);
        waAccessor.setOnLoadingProgressListener(this);
        // mBubble is the ZalneroInfoWindow given to the super constructor, kept here under its own
        // type for setColor.
        mInfoWindow = (ZalneroInfoWindow) mBubble;
        // Same list object as mItemList, viewed with the concrete item type.
        mPinsItems = (List<ExtendedMarkerItem>) (List) mItemList;
        this.viewport = mMap.viewport();
        mMapView = map;
        mWaList = new GapList<WorldAnnotation>();
        // Every adapter change repopulates the markers and nudges the map so the new set is drawn.
        adapter.registerDataSetObserver(dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                populate();
                refreshHelper();
            }
        });

        // applyDimension gives the pixels in one millimetre, so the inverse is millimetres per
        // pixel; at 6.3 px/mm this is about 0.159 mm.
        screenmmforonepixel = (float) 1 / (float) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_MM, 1, MainApplication.getAppContext().getResources().getDisplayMetrics());

        map.setOnTouchListener(onMapTouch);

        // Spinner views are looked up inside the map view; the wheel spins from now on and is
        // shown or hidden by toggling mLayout in the loading callbacks.
        mLayout = (RelativeLayout) mMapView.findViewById(R.id.loadingView);
        progressWheel = (ProgressWheel) mMapView.findViewById(R.id.pw_spinner);
        progressWheel.spin();
        // setPosition edits and reapplies this same LayoutParams object.
        mLayoutPos = (RelativeLayout.LayoutParams) mLayout.getLayoutParams();
        progressWheel.setDrawingCacheEnabled(true);
    }

    // the shared adapter outlives this layer, so the layer's observer leaves it with the layer
    private DataSetObserver dataSetObserver;

    /**
     * Unregisters before the super call so the shared adapter no longer calls populate on a
     * detached layer.
     */
    @Override
    public void onDetach() {
        adapter.unregisterDataSetObserver(dataSetObserver);
        super.onDetach();
    }

    /**
     * Returns null when there is no bubble or it is closed.
     */
    public View getCurrentOpenBubbleView() {
        if (mBubble != null && mBubble.isOpen())
            return mBubble.getView();
        else
            return null;
    }

    /**
     * Before the first load the accessor is given the current center and lastRadiusForLoad, which
     * is 0 until checkForLoad sets it. Exceptions are swallowed so the adapter query still runs.
     */
    public void queryForMore() {
        try{
            if ((waAccessor != null) && (!waAccessor.initialised)) {

                MapPosition pos = new MapPosition();
                viewport.getMapPosition(pos);

                this.lastZoomlevelForLoad = pos.zoomLevel;
                double centerLat = pos.getLatitude();
                double centerLong = pos.getLongitude();

                //we get our new Mappoint and call the change
                Point currentMapCenterPoint = new Point(centerLong, centerLat, 0f);


                lastMovementPointForLoad = currentMapCenterPoint;

                waAccessor.setNewCoordinates(this.lastMovementPointForLoad, this.lastRadiusForLoad);
            }
            }catch (Exception e){}
        adapter.queryForMore();
    }


    /**
     * Seeds an uninitialised accessor the same way as queryForMore, then asks the adapter for
     * updates.
     */
    public void queryForUpdate() {
        try{
            if ((waAccessor != null) && (!waAccessor.initialised)) {

                MapPosition pos = new MapPosition();
                viewport.getMapPosition(pos);

                this.lastZoomlevelForLoad = pos.zoomLevel;
                double centerLat = pos.getLatitude();
                double centerLong = pos.getLongitude();

                //we get our new Mappoint and call the change
                Point currentMapCenterPoint = new Point(centerLong, centerLat, 0f);


                lastMovementPointForLoad = currentMapCenterPoint;

                waAccessor.setNewCoordinates(this.lastMovementPointForLoad, this.lastRadiusForLoad);
            }
        }catch (Exception e){}
        adapter.queryForUpdate();
    }


    /**
     * Seeds an uninitialised accessor like queryForMore, then replaces the annotation in the
     * adapter and repopulates.
     */
    public void updateWorldAnnotation(WorldAnnotation wa) {
        try{
            if ((waAccessor != null) && (!waAccessor.initialised)) {

                MapPosition pos = new MapPosition();
                viewport.getMapPosition(pos);

                this.lastZoomlevelForLoad = pos.zoomLevel;
                double centerLat = pos.getLatitude();
                double centerLong = pos.getLongitude();

                //we get our new Mappoint and call the change
                Point currentMapCenterPoint = new Point(centerLong, centerLat, 0f);


                lastMovementPointForLoad = currentMapCenterPoint;

                waAccessor.setNewCoordinates(this.lastMovementPointForLoad, this.lastRadiusForLoad);
            }
        }catch (Exception e){}
        adapter.updateWorldannotation(wa);
        populate();
    }

    /**
     * When the user no longer has the annotation saved and the open bubble shows it (matched by
     * guid), the bubble is closed before the markers are rebuilt.
     */
    public void updateWorldAnnotationPinState(WorldAnnotation wa) {
        adapter.updateWorldannotation(wa);
        if (!wa.isSavedByYou()) {
            if ((mBubble != null) && (mBubble.isOpen()) && (mItemWithBubble != null)) {
                if (((WorldAnnotation) ((ExtendedMarkerItem) mItemWithBubble).getRelatedObject()).guid.equals(wa.guid)) {
                    mBubble.close();
                }
            }
        }
        populate();
    }


    /**
     * Returns the mode the adapter reports the annotation needs, so a caller can switch to a mode
     * that shows it.
     */
    public EMode ensureWorldAnnotationAdded(WorldAnnotation worldAnnotation) {
        adapter.ensureWorldAnnotationAdded(worldAnnotation);
        this.populate();
        return adapter.getrequiredMode(worldAnnotation);
    }


    public void setPinsInfoWindowColor(int color) {
        setInfoWindowColor(color);
    }

    public void setPinsColor(int color) {
        setSymbolColor(color);
    }


    //Direction of the next one-pixel map nudge in refreshHelper()
    boolean nudgeUp = false;

    /**
     * Schedules checkForLoad in 600 ms unless a check is already pending; a finished future counts
     * as not pending.
     */
    public void initializeWithCurrentMapPosition() {
        if (currentScheduledFuture == null || currentScheduledFuture.isDone()) {
            currentScheduledFuture = MainApplication.scheduler.schedule(checkForLoad, 600, TimeUnit.MILLISECONDS);
        }
    }

    private void refreshHelper() {
        //Moves the map by one pixel, alternating up and down, to force a redraw
        if (nudgeUp) {
            // Alternating the direction keeps the map within one pixel of where it started over
            // successive calls.
            mMap.viewport().moveMap(0, 1);
            nudgeUp = false;
        } else {
            mMap.viewport().moveMap(0, -1);
            nudgeUp = true;
        }

        mMap.updateMap(true);
    }

    /**
     * Changes the shared static symbol, so every layer instance gets the new colour.
     */
    public void setSymbolColor(int color) {
        mZalneroSymbol.setNewBitmap(
                ZalneroMarkerSymbol.createbitmap(color, 1.2f, getPinDrawable()));
    }

    /**
     * Static because the static symbol initialiser calls it.
     */
    private static Drawable getPinDrawable() {
        return MainApplication.getAppContext().getResources().getDrawable(R.drawable.ic_stat_stappzlogo);
    }

    public void setInfoWindowColor(int color) {
        mInfoWindow.setColor(color);
    }


    List<ExtendedMarkerItem> mPinsItems;
    private ViewController viewport;
    private MapView mMapView;
    List<WorldAnnotation> mWaList;
    float screenmmforonepixel;
    public ZalneroInfoWindow mInfoWindow;

    private RelativeLayout mLayout;
    ProgressWheel progressWheel;
    private RelativeLayout.LayoutParams mLayoutPos;

    /**
     * Linear scan by guid over the active lists only; returns -1 when absent. The index also
     * addresses viewportList, since it transforms the same wrapper.
     */
    public int getPositionof(WorldAnnotation wa) {
        int position = -1;
        for (int i = 0; i < immutableMultiListWrapper.size(); i++) {
            if (immutableMultiListWrapper.get(i).guid.equals(wa.guid)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Closes the bubble first if it shows this annotation, and repopulates only when the adapter
     * confirms the removal.
     */
    public void removeWorldAnnotation(String guid) {
        if (containedItems.contains(guid)) {
            if ((mBubble != null) && (mBubble.isOpen()) && (mItemWithBubble != null)) {
                if (((WorldAnnotation) ((ExtendedMarkerItem) mItemWithBubble).getRelatedObject()).guid.equals(guid)) {
                    mBubble.close();
                }
            }
            boolean success = adapter.removeSuccess(guid);
            if (success) {
                populate();
            }
        }
    }

    /**
     * Closes the open bubble if its annotation's guid matches no item in mItemList, as after a
     * mode switch hides its list.
     */
    private void switchMode() {
        if ((mBubble != null) && (mBubble.isOpen()) && (mItemWithBubble != null)) {
            boolean contains = false;
            for (int i = 0; i < mItemList.size(); i++) {
                if (((WorldAnnotation) mItemList.get(i).getRelatedObject()).guid.equals(((WorldAnnotation) ((ExtendedMarkerItem) mItemWithBubble).getRelatedObject()).guid)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                mBubble.close();
            }
        }
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        super.onMapEvent(e, mapPosition);
        // Records when the map last moved.
        lastMovementAt = System.currentTimeMillis();
    }


    private int lastZoomlevelForLoad;
    private float lastRadiusForLoad;
    private Point lastMovementPointForLoad;

    private long lastMovementAt = 0;
    private long lastFingerUp = 0;

    /**
     * The flag is set under this object's lock; checkForLoad reads and clears it under the same
     * lock, so a tap forces a load on the next check.
     */
    @Override
    public boolean onItemSingleTapUp(int index, MarkerItem item) {

        synchronized (this) {
            this.itemSingleClicked = true;
        }

        return super.onItemSingleTapUp(index, item);
    }

    @Override
    public boolean onItemLongPress(int index, MarkerItem item) {
        return super.onItemLongPress(index, item);
    }


    /**
     * ACTION_MASK strips the pointer index bits. Two fingers down then one up leaves a count of 1
     * and cancels any pending check; the last finger up brings it to 0 and schedules one.
     * Returning false lets the map still handle the touch.
     */
    private View.OnTouchListener onMapTouch = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {

            //count the fingers on the screen
            int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                fingersDown--;
            }
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                fingersDown++;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture ends all pointers, so the count restarts at zero.
                fingersDown = 0;
            }

            // Clamped so a missed down event cannot drive the count negative and block later
            // checks.
            if (fingersDown < 0) {
                fingersDown = 0;
            }

            if (fingersDown == 0) {
                onActionUp();
            }

            if (fingersDown != 0) {
                onActionDown();
            }

            return false;
        }
    };

    int fingersDown = 0;

    /**
     * Schedules only when nothing is pending, so further events with no fingers down do not push
     * the 600 ms timer back.
     */
    synchronized private void onActionUp() {
        lastFingerUp = System.currentTimeMillis();

        if (currentScheduledFuture == null) {
            currentScheduledFuture = MainApplication.scheduler.schedule(checkForLoad, 600, TimeUnit.MILLISECONDS);
        }
    }

    ScheduledFuture<?> currentScheduledFuture = null;

    /**
     * cancel(false) lets a check that is already running finish; clearing the field lets the next
     * finger-up schedule again.
     */
    synchronized private void onActionDown() {
        if (currentScheduledFuture != null) {
            currentScheduledFuture.cancel(false);
        }
        currentScheduledFuture = null;
    }


    private boolean itemSingleClicked = false;

    private long lastLoad = 0;

    /**
     * Runs on the scheduler thread and does nothing while fingers are down or before
     * setUserLocation has given a location. The radius is the distance from the view center to the
     * top-right corner.
     */
    private Runnable checkForLoad = new Runnable() {
        public void run() {
            //If there is no finger touching the screen = if the finger was let go and the last timer
            //has been canceled - etc.

                if ((fingersDown == 0) && (currentlocation != null)) {

                    boolean load = false;
                    boolean lastceentervisible = true;
                    boolean recenter = false;

                    MapPosition pos = new MapPosition();
                    viewport.getMapPosition(pos);

                    int zoomleveldifferent = 0;
                    float currentMapRadius;

                    BoundingBox bb = viewport.getBBox();

                    //get lat long top right
                    double maxLat = bb.getMaxLatitude();
                    double maxLong = bb.getMaxLongitude();

                    double centerLat = pos.getLatitude();
                    double centerLong = pos.getLongitude();

                    boolean singleclicked;
                    synchronized (WorldAnnotationLayer.this) {
                        singleclicked = itemSingleClicked;
                        itemSingleClicked = false;
                    }

                    //we get our new Mappoint and call the change
                    Point currentMapCenterPoint = new Point(centerLong, centerLat, 0f);
                    org.oscim.core.Point currentCenterScreenPoint = new org.oscim.core.Point();
                    viewport.toScreenPoint(pos.getGeoPoint(), currentCenterScreenPoint);

                    //distance to the corner
                    currentMapRadius = (float) Point.distance(new Point(maxLong, maxLat, 0), (new Point(centerLong, centerLat, 0)));

                    try {
                        // Before the first load lastMovementPointForLoad is null, so this throws
                        // and the catch forces a load with recenter, i.e. a total refresh.
                        lastceentervisible = bb.contains(new GeoPoint(lastMovementPointForLoad.getLatitude(), lastMovementPointForLoad.getLongitude()));

                        zoomleveldifferent = Math.abs(lastZoomlevelForLoad - pos.zoomLevel);
                        float radiusdifferent = (float) Math.abs(currentMapRadius - lastRadiusForLoad);

                        //get the distance between the new point
                        float movementDistance = (float) Point.distance(lastMovementPointForLoad, (new Point(centerLong, centerLat, 0)));
                        float distanceCenterToCorner = (float) Point.distance(new Point(bb.getMaxLongitude(), bb.getMaxLatitude(), 0),
                                (new Point(centerLong, centerLat, 0)));

                        if (singleclicked) {
                            load = true;
                        }
                        if (zoomleveldifferent > 0) {
                            load = true;
                        }
                        // A move of more than a sixth of the center-to-corner distance loads more,
                        // and more than half recenters: with a corner distance of 1200, a move of
                        // 300 loads (200 < 300) without recentering (600 > 300).
                        if (distanceCenterToCorner / 6 < movementDistance) {
                            load = true;
                            if (distanceCenterToCorner / 2 < movementDistance) {
                                recenter = true;
                            }
                        }

                        // The snap runs only when loading: a corner distance of 900,000 gives
                        // 600,000, which snaps to 500,000; 3,000,000 gives 2,000,000, not above
                        // 2e6, so it snaps to 1,000,000. Values from 100 to 400,000 stay
                        // unchanged.
                        if (load) {
                            //We load two thirds of the center-to-corner distance
                            currentMapRadius = (float) 2 * currentMapRadius / (float) 3;
                            //The radius snaps to fixed steps and is capped at 4000 km
                            if (currentMapRadius > 4e6) {
                                currentMapRadius = (float) 4e6;
                            } else if (currentMapRadius > (float) 2e6) {
                                currentMapRadius = (float) 2e6;
                            } else if (currentMapRadius > (float) 2e6) {
                                currentMapRadius = (float) 2e6;
                            } else if (currentMapRadius > (float) 1e6) {
                                currentMapRadius = (float) 1e6;
                            } else if (currentMapRadius > (float) 7e5) {
                                currentMapRadius = (float) 7e5;
                            } else if (currentMapRadius > (float) 5e5) {
                                currentMapRadius = (float) 5e5;
                            } else if (currentMapRadius > (float) 4e5) {
                                currentMapRadius = (float) 4e5;
                            } else if (currentMapRadius < 100) {
                                currentMapRadius = 100;
                            }
                        }

                    } catch (Exception e) {
                        load = true;
                        recenter = true;
                    }


                    // The last load center leaving the view or a big move reloads everything
                    // around the new center. A zoom change keeps the center but sends the new
                    // radius. A tap or a moderate move just queries more.
                    if (load) {

                        lastLoad = System.currentTimeMillis();
                        lastRadiusForLoad = currentMapRadius;

                        if (recenter || (!lastceentervisible)) {

                            lastZoomlevelForLoad = pos.zoomLevel;
                            lastMovementPointForLoad = currentMapCenterPoint;

                            waAccessor.setNewCoordinates(lastMovementPointForLoad, lastRadiusForLoad);

                            adapter.reset();
                            adapter.queryTotalRefresh();
                        } else if (zoomleveldifferent > 0) {
                            lastZoomlevelForLoad = pos.zoomLevel;
                            waAccessor.setRadius(lastRadiusForLoad);
                            adapter.queryForMore();
                        } else {
                            adapter.queryForMore();
                        }
                    }
                }

        }
    };

    @Override
    public void onLoadingStarted(GeoPoint loadpoint, final float radius) {

        final float myradius = radius;
        // The callback may arrive off the UI thread, so the spinner is resized and moved through a
        // post on the map view.
        mMapView.post(new Runnable() {
            public void run() {

                int x = ViewHelpers.getDisplaySize().x / 2;
                int y = ViewHelpers.getDisplaySize().y / 2;

                int halfscreen_hypothenuse = (int) Math.sqrt(x * x + y * y);

                BoundingBox bb = viewport.getBBox();

                double distance = GeoPoint.distance(bb.getMaxLatitude(), bb.getMaxLongitude(),
                        bb.getCenterPoint().getLatitude(), bb.getCenterPoint().getLongitude());

                //edge length of the spinner in pixels, scaled to the load radius
                int edge = (int) (halfscreen_hypothenuse * 2 * myradius / distance);

                ViewGroup.LayoutParams lp = progressWheel.getLayoutParams();
                lp.height = edge;
                lp.width = edge;
                progressWheel.setLayoutParams(lp);

                org.oscim.core.Point p = new org.oscim.core.Point();
                viewport.toScreenPoint(loadpoint, p);

                setPosition((int) p.x, (int) p.y);

                mLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onLoadingFinished() {
        // Hiding is posted to the UI thread; the explore top-up below runs on the calling thread.
        mMapView.post(new Runnable() {
            public void run() {
                mLayout.setVisibility(View.INVISIBLE);
            }
        });
        // In EXPLORE mode with fewer than 20 active annotations, the explore list tops up the map;
        // a null result skips the top-up.
        if ((EMode.EXPLORE.equals(currentMode)) && (immutableMultiListWrapper.size() < 20)) {
            List<WorldAnnotation> was = ExploreAnnotationsList.getallAnnotations();
            //We only do the explore annotations add if it succeeds
            if (was != null) {
                adapter.addData(was, adapter.getId(), null);
                populate();
            }
        }
    }

    /**
     * Left and top margins are set to the point and right and bottom to its negatives;
     * requestLayout makes the new margins take effect.
     */
    public void setPosition(int x, int y) {

        mLayoutPos.leftMargin = x;
        mLayoutPos.rightMargin = -x;
        mLayoutPos.topMargin = y;
        mLayoutPos.bottomMargin = -y;

        mLayout.setLayoutParams(mLayoutPos);
        mLayout.requestLayout();
    }


    /**
     * Static, so one location serves every instance; checkForLoad waits until it is set.
     */
    static Point currentlocation = null;

    /**
     * A null location or a failing getBestPoint is swallowed, leaving the previous location in
     * place.
     */
    public void setUserLocation(ExtendedLocation currentlocation) {
        try {
            WorldAnnotationLayer.currentlocation = currentlocation.getBestPoint();
        } catch (Exception e) {
        }
    }


}
