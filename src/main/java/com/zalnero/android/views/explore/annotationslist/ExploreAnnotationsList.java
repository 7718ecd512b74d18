/*
 * Keeps a list of nearby world annotations for the explore screen filled and up to date. The
 * constructor wires pull-to-refresh, a row renderer, a CachedDataAdapter and an inner accessor.
 * The accessor turns load requests into location-and-radius queries for
 * WorldAnnotationContentProviderService. Event handlers react to location fixes, range changes,
 * posts, saves, deletions and app resume by updating the shared fields lastlocation, range and
 * autorange. They then post adapter and view work to a main-looper Handler. No query starts until
 * lastlocation is set, and while isqueryrefresh or isqueryformore is set no new query starts
 * either; onLoadingComplete clears them.
 */
package com.zalnero.android.views.explore.annotationslist;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.ListScrollListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.zalnero.Constants;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.customisations.views.pushswipelistview.ExtendedListView;
import com.zalnero.android.customisations.views.pushswipelistview.ListViewEvents;
import com.zalnero.android.dataproviders.generic.adapter.CachedDataAdapter;
import com.zalnero.android.dataproviders.generic.adapter.ContentProviderAccessor;
import com.zalnero.android.dataproviders.generic.adapter.DataLoadProgressObserver;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.events.RangeAdjusted;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.events.LocationLikelyFound;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.android.placeandlocation.locationscanners.ClientLocationScanResult;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.views.events.AnnotationAddedToUserSavings;
import com.zalnero.android.views.events.AnnotationDeleted;
import com.zalnero.android.views.events.AnnotationPostDone;
import com.zalnero.android.views.events.AnnotationRemovedFromUserSavings;
import com.zalnero.android.views.events.InitialExploreWorldAnnotationLoadComplete;
import com.zalnero.android.views.events.PostInProgress;
import com.zalnero.android.views.events.RefreshLocationEvent;
import com.zalnero.android.views.events.UpdateAppResume;
import com.zalnero.android.views.events.UpdatedWorldAnnotation;
import com.zalnero.android.views.explore.MainExploreView;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.social.MissingAuthorizationException;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Serves as list-event, pull-to-refresh, scroll and load-progress listener at once, and registers
 * itself on the application event bus so the onEvent handler methods below receive posted events.
 */
@SuppressWarnings("unused")
public class ExploreAnnotationsList implements ListViewEvents<WorldAnnotation>, OnRefreshListener, ListScrollListener.OnScrollEvent, DataLoadProgressObserver<WorldAnnotationQuery>
{


    private SwipeListView commentsSwipeListView;
    /**
     * True until the first onLoadingComplete, which flips it under initialloadlock so
     * InitialExploreWorldAnnotationLoadComplete is posted exactly once.
     */
    boolean initialload = true;
    /**
     * Search radius put into every query; widened to the fix accuracy by location updates and
     * overwritten by RangeAdjusted events.
     */
    private float range = Constants.INITIAL_RANGE;
    private boolean autorange = true;
    /**
     * Set when a load-more query starts and cleared by every onLoadingComplete; while set, no
     * other query is started.
     */
    private boolean isqueryformore = false;
    /**
     * Set when an update or total refresh starts; cleared by onLoadingComplete only for Network or
     * Exception origins, and blocks other queries meanwhile.
     */
    private boolean isqueryrefresh = false;
    /**
     * False until the first LocationUpdate is handled, so that first update alone may keep data
     * loaded around initlocation.
     */
    private boolean initallocationrecieved=false;
    /**
     * Guards starting a query together with setting its flag, and onLoadingComplete clearing the
     * flags, so the two never interleave.
     */
    Object lockswitch = new Object();
    private PullToRefreshLayout pullToRefreshLayout;
    private View footerRefreshIndicator;
    private View footerRefreshText;
    private View backgroundRefreshIndicator;
    private CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> adapter;
    /**
     * Bound to the main looper; background handlers route every adapter and view change through
     * it.
     */
    @SuppressWarnings("rawtypes")
    final protected static Handler mHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Guards the one-time check and flip of initialload.
     */
    private Object initialloadlock = new Object();
    @SuppressWarnings("UnusedDeclaration")
    private static ExploreAnnotationsList thisobject = null;
    private ExtendedListView<WorldAnnotation> annotationsListView;
    private ExploreWorldAnnotationsContentProviderAcccessor exploreWorldAnnotationsContentProviderAcccessor;
    /**
     * Last known location at construction time; compared once against the first real fix and then
     * cleared.
     */
    LocationUpdate initlocation;

    /**
     * Main constructor
     */
    public ExploreAnnotationsList(View footerRefreshText, View footerRefreshIndicator, View backgroundRefreshIndicator, PullToRefreshLayout tp,
                                  SwipeListView commentsSwipeListView,MainExploreView parent, final float initialrange, final boolean initialautorange)
    {
        // Published before anything else so getallAnnotations can reach this instance.
        thisobject = this;
        // Constructor arguments override the field defaults for range and automatic range
        // adjustment.
        this.range = initialrange;
        this.autorange = initialautorange;
        this.commentsSwipeListView = commentsSwipeListView;
        this.footerRefreshIndicator = footerRefreshIndicator;
        this.footerRefreshText = footerRefreshText;
        this.backgroundRefreshIndicator = backgroundRefreshIndicator;
        this.pullToRefreshLayout =tp;


        // Set up the PullToRefreshLayout (wraps the ListView)
        ActionBarPullToRefresh.from((Activity) commentsSwipeListView.getContext())
                // Mark all children as pullable

                .allChildrenArePullable()

                .listener(this)
                // Plug in the listener, which refreshes the whole list

                .setup(tp);
        // Finally commit the setup to our PullToRefreshLayout
        final ExploreAnnotationsListRowRenderer renderer = new ExploreAnnotationsListRowRenderer((Activity) commentsSwipeListView.getContext(), PictureDownloader.getImageLoader(), commentsSwipeListView, parent);

        // The accessor is created before the adapter because the adapter is built around it and
        // calls back into its query methods.
        exploreWorldAnnotationsContentProviderAcccessor = new ExploreWorldAnnotationsContentProviderAcccessor();
        adapter = new CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery>(commentsSwipeListView.getContext(), renderer, exploreWorldAnnotationsContentProviderAcccessor, "Exploreview");
        annotationsListView = new ExtendedListView<WorldAnnotation>(commentsSwipeListView, this,renderer, adapter);
        // Load progress comes back to onLoadingStarted and onLoadingComplete of this object.
        adapter.setDataLoadProgress(this);
        annotationsListView.setListScrollListner(this);
        //if a last location is available, trigger an initial load around it
        initlocation = RevealPlaceAndLocationService.getLastLocation(false);
        // Proceeds only when the last location, its scan result and its current point all exist
        // and the scan holds usable information.
        if(!(initlocation==null || initlocation.location==null || initlocation.location.currentlocation==null || !initlocation.location.containsAnyUsableInformation())){
            // Initial query around the last known point with no date bounds, using the
            // constructor's range and auto-adjust setting.
            WorldAnnotationQuery query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.NearWorldAnnotations);
            query.location = initlocation.location.currentlocation;
            query.newerThan = null;
            query.radius = range;
            query.autoAdjust = autorange;
            query.olderThan = null;
            try {
                // Goes straight to the service because lastlocation is still null and the accessor
                // would refuse; any failure is swallowed, leaving the list to later
                // location-driven loads.
                WorldAnnotationContentProviderService.searchWorldAnnotations(query, adapter, adapter.getId(), true, true);
            } catch (Exception e) {
            }
        }
        // Registered only after the adapter exists, since every handler touches it.
        MainApplication.eventbus.register(this);
        // Schedules a location lookup 1.5 s later without forcing, so it does anything only if no
        // fix has arrived by then.
        forceRefreshorReinitLocation(false);

    }

    /**
     * returns up to 200 loaded and cached explore world annotations
     */
    public static List<WorldAnnotation> getallAnnotations()
    {
        // Returns null when no instance has been constructed yet.
        if(thisobject != null) {
            // Copies the first min(count, 200) cached items in adapter order; with 35 cached the
            // list has 35 entries, with 500 it has 200.
            int maxwas = 200;
            if(thisobject.adapter.getCount()< 200)
                maxwas = thisobject.adapter.getCount();

            List<WorldAnnotation> ret = new ArrayList<WorldAnnotation>(maxwas);
            for(int i = 0; i< maxwas;i++)
            {
                ret.add(thisobject.adapter.getItem(i));
            }
            return ret;
        }
        return null;

    }

    /**
     * Listenerhandlers for Events
     */
    public void onEventBackgroundThread(final AnnotationAddedToUserSavings Worldannotation)
    {
        // getPosition returns -1 when the annotation is not cached; then the event's own object is
        // marked, otherwise the cached instance is, so the visible row reflects the change.
        int input = adapter.getPosition(Worldannotation.addedAnnotation);
        addWorldAnnotationToUserSavings((input==-1)?Worldannotation.addedAnnotation:adapter.getItem(input));
    }

    /**
     * Listener for posted annotations
     */
    public void onEventBackgroundThread(final AnnotationPostDone Worldannotation)
    {
        // On success, newer items are requested, a toast confirms, and the posted annotation is
        // inserted at its sorted place; on failure only the update and a postponement toast
        // follow.
        if(Worldannotation.success){

            ExploreAnnotationsList.mHandler.post(new Runnable() {
                public void run() {
                    adapter.queryForUpdate();
                    Toast.makeText(MainApplication.getCurrentActivityAppContext(), MainApplication.getAppContext().getString(R.string.posted_successfully), Toast.LENGTH_LONG).show();
                    adapter.addToRightPosition(Worldannotation.worldAnnotation);

                }
            });

        }
        else{
            ExploreAnnotationsList.mHandler.post(new Runnable() {
                public void run() {
                    adapter.queryForUpdate();
                    Toast.makeText(MainApplication.getCurrentActivityAppContext(), MainApplication.getAppContext().getString(R.string.postpone_posting), Toast.LENGTH_LONG).show();

                }
            });
        }

    }

    /**
     * adds zalnero to the store of saved annotation asynchronously
     */
    private void addWorldAnnotationToUserSavings(final WorldAnnotation worldAnnotation){
        // Runs on the executor because the server call below blocks; the local mark comes first
        // and any failure posts a revert through the AnnotationRemovedFromUserSavings handler.
        MainApplication.getExecutor().execute(new Runnable()
        {
            public void run()
            {
                try {
                    // mark locally first so the list shows the change right away

                    worldAnnotation.markSaved(AndroidZalneroAPIHelper.getUserData().userNickName.uniqueNickName);

                    // The redraw is delayed by the platform's short animation time instead of
                    // being posted immediately.
                    ExploreAnnotationsList.mHandler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }, commentsSwipeListView.getContext().getResources().getInteger(
                            android.R.integer.config_shortAnimTime));
                    try {
                        // Records the save on the server for the current user id and the
                        // annotation guid.
                        AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().addWorldAnnotationToSavingUsers(AndroidZalneroAPIHelper.getUserData().id, worldAnnotation.guid, null);

                    } catch (ConnectException e) {
                        // revert the local mark when the server is not reachable
                        mHandler.post(new Runnable() {
                            public void run() {
                                AnnotationRemovedFromUserSavings removed = new AnnotationRemovedFromUserSavings();
                                removed.removedAnnotation = worldAnnotation;
                                onEventBackgroundThread(removed);
                                Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.postpone_posting, Toast.LENGTH_SHORT).show();
                            }
                        });


                    }

                } catch (MissingAuthorizationException e) {
                    // On missing authorization the local mark is reverted and the error is logged.
                    e.printStackTrace();
                    // A missing authorization also reverts the local mark, but shows no toast.
                    ExploreAnnotationsList.mHandler.post(new Runnable() {
                        public void run() {
                            AnnotationRemovedFromUserSavings removed = new AnnotationRemovedFromUserSavings();
                            removed.removedAnnotation = worldAnnotation;
                            onEventBackgroundThread(removed);
                        }
                    });
                } catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {

                    // Raised when user data is not loaded yet, which can already happen while
                    // reading the nickname for markSaved; the mark is reverted and the
                    // postponement toast shown.
                    ExploreAnnotationsList.mHandler.post(new Runnable() {
                        public void run() {
                            AnnotationRemovedFromUserSavings removed = new AnnotationRemovedFromUserSavings();
                            removed.removedAnnotation = worldAnnotation;
                            onEventBackgroundThread(removed);
                            Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.postpone_posting, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });

    }

    /**
     * Handles events when zalnero should be removed from the local cache
     */
    public void onEventBackgroundThread(final AnnotationDeleted Worldannotation)
    {
        // The event carries only an identifier string, which is what the adapter's remove
        // receives.
        deleteWorldAnnotation(Worldannotation.deletedAnnotation);
    }

    /**
     * Executes the actual deleting of a specified zalnero from the local cache, and acts as central helper function
     * @param item the annotation to be removed
     */
    private void deleteWorldAnnotation(final String item){
        // Both removals run on the main thread: one as soon as possible and a second with the same
        // id after the short animation time, so adapter.remove is called twice for one deletion.
        MainApplication.getExecutor().execute(new Runnable()
        {
            public void run()
            {
                ExploreAnnotationsList.mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        adapter.remove(item);
                    }
                });

                // remove again once the short animation time has passed
                ExploreAnnotationsList.mHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        adapter.remove(item);
                    }
                }, commentsSwipeListView.getContext().getResources().getInteger(
                        android.R.integer.config_shortAnimTime));



            }
        });

    }

    /**
     * Also called with a null view from the resume handler; the view argument is not read.
     */
    public void onRefreshStarted(View view)
    {
        // Without a location nothing can be queried, so the pull spinner is ended and the footer
        // hidden right away.
        if (lastlocation != null)
            if (adapter.getfirstpersistedItem()==null)
            {
                adapter.queryTotalRefresh();
            }
            else
            {
                adapter.queryForUpdate();
            }
        else{
            pullToRefreshLayout.setRefreshComplete();
            showOrHideFooterRefreshIndicators(false);
        }
    }


    /**
     * Swipe, dismiss and undo callbacks from the list take no action here.
     */
    public void onPushedRight(WorldAnnotation frommessage, final int position)
    {
    }


    public void onPushedLeft(WorldAnnotation fromMessagewindow, final int position)
    {


    }

    public void onDismissed(WorldAnnotation messagetodismiss, final int lastlistviewposition)
    {
    }

    public void onDismissedReverted(WorldAnnotation frommessage, final int position)
    {
    }

    public void onUndoDiscard(WorldAnnotation frommessage)
    {

    }

    /**
     * Null until the first LocationUpdate is handled; every accessor query, onRefreshStarted and
     * the resume and range handlers check it before loading.
     */
    private ClientLocationScanResult lastlocation;

    /**
     * handles new location updates when the app got new location updates
     */
    public void onEventBackgroundThread(LocationUpdate Locationevent)
    {
        final LocationUpdate location = Locationevent;
        // The work moves to the executor, so location handling never runs on the bus's delivering
        // thread.
        MainApplication.getExecutor().execute(new Runnable()
        {
            public void run()
            {

                // Reads and sets the flag in one step, so the runnable knows whether this is the
                // first fix handled.
                final boolean initallocationrecieved_tmp =
                initallocationrecieved;
                initallocationrecieved = true;
                // The previous fix is kept only to decide below whether the new one counts as
                // movement.
                ClientLocationScanResult lasttmp = lastlocation;
                lastlocation = location.location;
                // LocationLikelyFound is posted for every update, moved or not.
                MainApplication.eventbus.post(new LocationLikelyFound());
                // Reloads when no usable previous fix exists or the combined update type's ordinal
                // is at least MOVEMENT's; smaller update types are only logged.
                if(lasttmp == null
                        || lasttmp.currentlocation == null
                        ||
                        location.location.getTotalUpdateType().ordinal() >= ELocationUpdateType.MOVEMENT.ordinal())
                {//no last location known or movement
                    // A fix less accurate than the radius widens it instead of reloading here; for
                    // range 500 and accuracy 1200 the range becomes 1200 and RangeAdjusted is
                    // posted, which this object also receives and which resets and reloads because
                    // lastlocation is now set.
                    if(location.location.currentlocation.getAccuracy()>range)
                    {
                        range= location.location.currentlocation.getAccuracy();
                        RangeAdjusted refreshnow = new RangeAdjusted();
                        refreshnow.autoRangeselected = autorange;
                        refreshnow.range = range;
                        MainApplication.eventbus.post(refreshnow);
                        Log.i("LOCATION", "loc: loc range adjusted");

                    }
                    else
                    {
                        mHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                // Only on the first fix, and only if a construction-time location
                                // exists, can cached data survive.
                                if(!initallocationrecieved_tmp && initlocation!=null)
                                {//keep the cached data if the init location lies within range/3 of the real location
                                    try
                                    {
                                        // Keeps the cache when the two points are closer than a
                                        // third of the range: with range 900 the cutoff is 300, so
                                        // a distance of 200 keeps it and 400 resets it; any
                                        // exception here resets it.
                                        float dist = initlocation.location.currentlocation.distanceTo(location.location.currentlocation);
                                        if(dist < range/3.0f)
                                        {
                                            //do nothing
                                        }
                                        else
                                        {
                                            adapter.reset();
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        adapter.reset();
                                    }
                                    // Cleared so every later fix takes the reset path.
                                    initlocation = null;
                                }
                                else
                                {

                                    adapter.reset();

                                }

                                // Runs after either branch, so a kept cache is still refreshed
                                // from scratch around the new point.
                                adapter.queryTotalRefresh();
                                Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.loading_zalnero_around_the_new_location, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }



                }
                else
                {
                    Log.i("LOCATION", "loc: no movement" + location.location.getTotalUpdateType().toString());
                }
            }
        });

    }

    /**
     * Handles notifies whenever the range of the requests for new annotations is set automatically or manually
     */
    public void onEventBackgroundThread(final RangeAdjusted range)
    {


        // With a known location the new auto flag and range are adopted and the list is reset and
        // reloaded on the main thread; without one only the range is stored and autorange keeps
        // its old value.
        final RangeAdjusted range_helper = range;

        if(lastlocation!= null) {

            autorange = range_helper.autoRangeselected;
            this.range = range_helper.range;
           mHandler.post(new Runnable()
            {
                public void run()
                {
                    adapter.reset();
                    adapter.queryTotalRefresh();

                }
            });
        }
        this.range = range_helper.range;
    }


    /**
     * Delivered on the main thread, so the in-progress annotation is inserted directly, with the
     * extra flag set to true.
     */
    public void onEventMainThread(PostInProgress postDone)
    {
        adapter.addToRightPosition(postDone.postedAnnotationInprogress, true);
    }



    /**
     * schedules to query for new location and refresh the explore cache if needed
     */
    private void forceRefreshorReinitLocation(boolean forread)
    {
        // Uses the application scheduler rather than the Handler; the force flag decides whether
        // an existing fix is looked up again.
        MainApplication.scheduler.schedule(new scheduledforceRefreshorReinitLocation( forread, false),1500, TimeUnit.MILLISECONDS);//schedule with 1.5s delay
    }




    /**
     * Looks up a location once, retrying a single time after 5 s when the fix may be outdated, and
     * feeds the result into the LocationUpdate handler directly instead of through the bus.
     */
    private class scheduledforceRefreshorReinitLocation implements Runnable
    {
        boolean force;
        boolean isretry;
        public scheduledforceRefreshorReinitLocation(boolean force, boolean isretry)
        {
            this.force= force;
            this.isretry = isretry;
        }
        @Override
        public void run()
        {
            // Runs when no fix has been handled yet or when forced by a user request.
            if(lastlocation==null || force)
            {
                LocationUpdate currentlastlocation = RevealPlaceAndLocationService.getorRequestBestLastLocation();
                Log.i("LOCATION", "loc: getorRequestBestLastLocation");
                // With no usable location nothing happens and nothing is rescheduled.
                if(currentlastlocation == null
                        || currentlastlocation.location == null
                        || !currentlastlocation.location.containsAnyUsableInformation())
                {
                    //no usable location available, nothing to do for now
                }
                else
                {
                    // True on the retry or when wifi and cell data do not flag the point as
                    // outdated; a first run with the flag set gives false and reschedules with
                    // isretry true, which then gives true.
                    final boolean accuracyVulnerabilityIgnoreable =  isretry || !currentlastlocation.location.wifiAndCellDataIndicateOutdatedGeoPoint();//allow only one retry
                    if(!accuracyVulnerabilityIgnoreable)
                    {
                        MainApplication.scheduler.schedule(new scheduledforceRefreshorReinitLocation(force,true),5,TimeUnit.SECONDS);
                    }
                    else    // must be a valid location with sufficient info
                    {
                        LocationUpdate locationEvent = new LocationUpdate();
                        locationEvent.location = currentlastlocation.location;
                        // The update type is set to LARGE_MOVEMENT for all sources, and that is
                        // what the handler's movement test reads through getTotalUpdateType.
                        locationEvent.location.setLocationUpdateTypeForAll(ELocationUpdateType.LARGE_MOVEMENT);
                        onEventBackgroundThread(locationEvent);
                    }
                }
            }
        }
    }


    /**
     * trigger refresh of zalnero data after 5 seconds on resume
     */
    public void onEventBackgroundThread(UpdateAppResume e)
    {
        // The location is checked when the event arrives; the query flags are checked 5000 ms
        // later on the main thread, so a query already running by then suppresses the refresh.
        if(lastlocation!=null)
        {
            mHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    if(!(isqueryformore || isqueryrefresh))
                    {
                        onRefreshStarted(null);
                    }
                }
            }, 5000);
        }
    }

    /**
     * trigger reinit or refresh of the location an potential refresh of zalnero data on demand by the user
     */
    public void onEventBackgroundThread(RefreshLocationEvent e)
    {
        // Forces a fresh location lookup even when a fix is already known.
        forceRefreshorReinitLocation(true);
    }

    /**
     * unmarks a cached annotation as saved and refreshes the list
     */
    public void onEventBackgroundThread(AnnotationRemovedFromUserSavings removedevent)
    {
        // Annotations not in the cache are ignored; this handler is also called directly on the
        // main thread when a save is reverted.
        int position = adapter.getPosition(removedevent.removedAnnotation);
        if(position != -1)
        {
            adapter.getItem(position).unmarkSaved();
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Scroll direction events take no action in this list.
     */
    @Override
    public void onScrollUp()
    {
    }

    @Override
    public void onScrollDown()
    {
    }

    /**
     * allows to execute all query events - enable reset only internly
     */

    class ExploreWorldAnnotationsContentProviderAcccessor extends ContentProviderAccessor<WorldAnnotation, WorldAnnotationQuery>
    {
        public ExploreWorldAnnotationsContentProviderAcccessor()
        {
        }

        @Override
        public void connectToProvider()
        {

        }

        /**
         * Registers the owning adapter with the provider service so it can receive query results.
         */
        @Override
        public void registerCachedDataAdapterForCallbacks()
        {
            WorldAnnotationContentProviderService.registerAdapter(adapter);
        }

        @Override
        public void receiveLoadEOF(WorldAnnotationContentProviderService.LoadingCompleteState origin)
        {
            // After the base handling of end-of-data, the footer load-more indicator is hidden.
            super.receiveLoadEOF(origin);
            showOrHideFooterRefreshIndicators(false);
        }

        /**
         * Returns true only if a load-more query was actually started; no location, a running
         * query or any exception gives false.
         */
        @Override
        public boolean queryForMore(String adapterid)
        {
            try
            {
                // This local shadows the outer field, which is why the outer flag is written
                // through ExploreAnnotationsList.this.
                boolean isqueryformore = false;
                if(lastlocation==null)
                    return false;
                if(!(isqueryrefresh || ExploreAnnotationsList.this.isqueryformore))
                {
                    // load the entries older than the last cached one
                    WorldAnnotationQuery query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.NearWorldAnnotations);
                    query.location = lastlocation.currentlocation;
                    query.newerThan = null;
                    query.radius = range;
                    query.autoAdjust = autorange;
                    // Asks for entries older than the last cached item's date in milliseconds; any
                    // exception from reading that item yields false.
                    query.olderThan = adapter.getItem(adapter.getCount() - 1).date.getTime();
                    // The search, setting the outer flag and showing the footer happen under
                    // lockswitch, so onLoadingComplete cannot clear the flag between them.
                    synchronized(lockswitch) {
                        WorldAnnotationContentProviderService.searchWorldAnnotations(query, adapter, adapterid, false);
                        ExploreAnnotationsList.this.isqueryformore = true;
                        isqueryformore = true;
                        showOrHideFooterRefreshIndicators(true);
                    }
                }
                return isqueryformore;
            }
            catch(Exception e)
            {
                return false;
            }
        }

        /**
         * Requests entries newer than the first cached item and returns whether the query was
         * started.
         */
        @Override
        public boolean queryForUpdate(String adapterid)
        {
            if(lastlocation==null)
                return false;
            try
            {
                boolean isqueryforrefresh = false;
                if(!(isqueryrefresh || ExploreAnnotationsList.this.isqueryformore))
                {
                    Date newestdate = adapter.getItem(0).date;
                    // load the entries newer than the first cached one
                    WorldAnnotationQuery query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.NearWorldAnnotations);
                    query.location = lastlocation.currentlocation;
                    // A first item without a date leaves newerThan unset, so the query has no
                    // lower time bound.
                    if(newestdate != null)
                    {
                        query.newerThan = newestdate.getTime();
                    }
                    query.olderThan = null;
                    query.radius = range;
                    query.autoAdjust = autorange;

                    synchronized(lockswitch) {
                        WorldAnnotationContentProviderService.searchWorldAnnotations(query, adapter, adapterid, true);
                        ExploreAnnotationsList.this.isqueryrefresh = true;
                        isqueryforrefresh = true;
                        // An update shows only the header spinner, while load-more uses the
                        // footer.
                        showOrHideHeaderRefreshIndicator(true);
                    }
                }
                return isqueryforrefresh;
            }
            catch(Exception e)
            {
                return false;
            }
        }

        /**
         * Reloads around the current fix with no date bounds, showing both indicators, and returns
         * whether the query was started.
         */
        @Override
        public boolean queryForTotalRefresh(String adapterid)
        {
            if(lastlocation==null)
                return false;
            try
            {
                boolean refreshstarted = false;
                if(!(isqueryrefresh || ExploreAnnotationsList.this.isqueryformore))
                {
                    WorldAnnotationQuery query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.NearWorldAnnotations);
                    query.location = lastlocation.currentlocation;
                    query.newerThan = null;
                    query.olderThan = null;
                    query.radius = range;
                    query.autoAdjust = autorange;
                    synchronized(lockswitch) {
                        WorldAnnotationContentProviderService.searchWorldAnnotations(query, adapter, adapterid, true);
                        showOrHideFooterRefreshIndicators(true);
                        ExploreAnnotationsList.this.showOrHideHeaderRefreshIndicator(true);
                        // Unqualified here because no local shadows the outer refresh flag.
                        isqueryrefresh = true;
                        refreshstarted = true;
                    }
                }
                return refreshstarted;
            }
            catch(Exception e)
            {
                return false;
            }
        }

        @Override
        public void deleteElement(WorldAnnotation elem)
        {

        }

        @Override
        public void disconnect()
        {

        }
    }


    @Override
    public void onLoadingStarted()
    {
    }

    /**
     * Synchronized on the instance and on lockswitch, so it cannot interleave with the accessor
     * starting a query and setting its flag.
     */
    @Override
    public synchronized void onLoadingComplete(boolean success, WorldAnnotationContentProviderService.LoadingCompleteState origin, String clientadaptertag,  WorldAnnotationQuery query, int resultitems)
    {
        synchronized(lockswitch)
        {
            if(isqueryrefresh)
            {
                Log.d("origin", "isqueryrefreshactive");
                // A pending refresh ends only on Network or Exception results; any other origin
                // leaves isqueryrefresh set and the spinner running.
                if(origin.equals(WorldAnnotationContentProviderService.LoadingCompleteState.Network) || origin.equals(WorldAnnotationContentProviderService.LoadingCompleteState.Exception))
                {
                    isqueryrefresh = false;
                    ExploreAnnotationsList.mHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            pullToRefreshLayout.setRefreshComplete();
                        }
                    });

                }
            }
            else
            {
                // With no refresh pending, the pull spinner is ended for any origin.
                ExploreAnnotationsList.mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        pullToRefreshLayout.setRefreshComplete();
                    }
                });
            }
            // The load-more flag is cleared on every completion, whatever the origin.
            isqueryformore = false;
            ExploreAnnotationsList.mHandler.post(new Runnable()
            {
                public void run()
                {

                    showOrHideFooterRefreshIndicators(false);

                }
            });
        }
        synchronized(initialloadlock)
        {
            // Only the first completion posts the initial-load event, and it is posted from the
            // executor.
            if(initialload)
            {
                initialload = false;
                MainApplication.getExecutor().execute(new Runnable()
                {
                    public void run()
                    {
                        MainApplication.eventbus.post(new InitialExploreWorldAnnotationLoadComplete());
                    }
                });

            }
        }
    }

    /**
     * display or hide the header refreshing indicator
     */
    public void showOrHideHeaderRefreshIndicator(final boolean show)
    {
        // Posting lets callers on any thread change the pull-to-refresh header.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                if(show)
                {

                    ExploreAnnotationsList.this.pullToRefreshLayout.setRefreshing(true);
                }
                else
                {
                    ExploreAnnotationsList.this.pullToRefreshLayout.setRefreshComplete();
                    Log.d("origin", "ExploreView refreshcomplete");
                }
            }
        });
    }

    /**
     * Display or hide refreshing indicator of the footer
      */
    public void showOrHideFooterRefreshIndicators(final boolean show)
    {
        // Showing the footer hides the background indicator; hiding the footer leaves the
        // background indicator as it is.
        mHandler.post(new Runnable(){
            public void run()
            {
                if(show)
                {
                    footerRefreshIndicator.setVisibility(View.VISIBLE);
                    footerRefreshText.setVisibility(View.VISIBLE);
                    backgroundRefreshIndicator.setVisibility(View.GONE);
                }
                else{


                    footerRefreshIndicator.setVisibility(View.GONE);
                    footerRefreshText.setVisibility(View.GONE);
                }
            }}
        );

    }


    public ExtendedListView getannotationview()
    {
        return annotationsListView;
    }

    /**
     * The updated annotation is reinserted on the main thread with the extra flag false, and any
     * exception from the adapter is ignored.
     */
    public void onEventBackgroundThread(UpdatedWorldAnnotation updatedWorldAnnotation)
    {
        final  UpdatedWorldAnnotation eevent =updatedWorldAnnotation;
        mHandler.post(new Runnable(){
            public void run(){
                try{
                    adapter.addToRightPosition(eevent.updatedWorldAnnotation, false);
                }catch(Exception e){

                }
            }
        });

    }
}
