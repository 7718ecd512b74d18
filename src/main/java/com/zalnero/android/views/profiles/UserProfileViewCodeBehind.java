/*
 * Keeps the user profile's list of saved annotations in step with refreshes, unpin taps and events
 * from the app-wide event bus. The constructor registers with the bus. setProperties must then
 * supply the list and its adapter before any handler runs. A refresh comes from pull-to-refresh,
 * from becoming visible, from the end of the initial explore load, or from app resume after a
 * delay. Unpinning posts a request event that a background handler turns into a server delete. It
 * removes the row on a timer and undoes that removal if the delete fails. Other bus events add,
 * update or remove rows, and any adapter change from a background thread goes through the
 * main-looper handler.
 */
package com.zalnero.android.views.profiles;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.zalnero.Constants;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.customisations.views.pushswipelistview.ExtendedListView;
import com.zalnero.android.customisations.views.pushswipelistview.ListViewEvents;
import com.zalnero.android.dataproviders.generic.adapter.CachedDataAdapter;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.locationscanners.ClientLocationScanResult;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.IFragmentVisibility;
import com.zalnero.android.views.events.AnnotationAddedToUserSavings;
import com.zalnero.android.views.events.AnnotationDeleted;
import com.zalnero.android.views.events.AnnotationRemovedFromUserSavings;
import com.zalnero.android.views.events.InitialExploreWorldAnnotationLoadComplete;
import com.zalnero.android.views.events.PostInProgress;
import com.zalnero.android.views.events.RequestRemoveAnnotationFromUserSavings;
import com.zalnero.android.views.events.UpdateAppResume;
import com.zalnero.android.views.events.UpdatedWorldAnnotation;
import com.zalnero.android.views.utils.WorldAnnotationTag;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import java.net.ConnectException;

import org.springframework.web.client.HttpClientErrorException;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * This one object serves as the listener for list swipes, row buttons, pull-to-refresh and
 * fragment visibility; the swipe, dismiss and undo callbacks are empty, so only refresh and unpin
 * change data.
 */
public class UserProfileViewCodeBehind implements ListViewEvents<WorldAnnotation>,UserProfileViewRowRenderer.ViewEventsListener, OnRefreshListener, IFragmentVisibility {

    /**
     * Bound to the main looper so that adapter changes and toasts made from executor or
     * background-bus threads run on the UI thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    private View V;
    private float range= Constants.INITIAL_RANGE;
    private View backgroundRefreshIndicator;
    private ClientLocationScanResult lastlocation;
    protected SwipeListView geocomments;
    protected CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> adapter;

    /**
     * Events can arrive as soon as this returns, so setProperties must run before any refresh or
     * annotation event, since those handlers use adapter and geocomments.
     */
    public UserProfileViewCodeBehind() {
        MainApplication.eventbus.register(this);

    }

    /**
     * Only the background indicator, the swipe list and the adapter are kept; the cast throws
     * ClassCastException unless the list's adapter is a CachedDataAdapter of annotations and
     * queries.
     */
    public void setProperties(ExtendedListView<WorldAnnotation> listviewcached, SwipeListView commentsSwipeListView, PullToRefreshLayout pullToRefreshLayout, View backgroundRefreshIndicator, View FooterRefreshText, View FooterRefreshIndicator) {

        this.backgroundRefreshIndicator=backgroundRefreshIndicator;
        this.geocomments= commentsSwipeListView;
        this.adapter=((CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery>)listviewcached.getListAdapter());

    }


    @Override
    public void onPushedRight(WorldAnnotation id, int obsolutePosition) {
    }

    @Override
    public void onPushedLeft(WorldAnnotation id, int obsolutePosition) {
    }



    @Override
    public void onRefreshStarted(View view) {
        // The view argument is ignored, which is why other callers pass null.
        adapter.queryForUpdate();
    }

    @Override
    public void onDismissed(WorldAnnotation id, int obsolutePosition) {
    }

    @Override
    public void onDismissedReverted(WorldAnnotation id, int obsolutePosition) {
    }

    @Override
    public void onGettingVisible() {
        // Any exception from the refresh, such as adapter not yet set, is swallowed, so becoming
        // visible cannot fail.
        try {
            onRefreshStarted(null);


        } catch (Exception e) {
        }
    }

    @Override
    public void onUndoDiscard(WorldAnnotation id) {
    }

    @Override
    public void onGettingInvisible() {


    }

    @Override
    public void onUnPinButtonPressed(WorldAnnotationTag tag) {
        // The tap handler only builds a request event and posts it from an executor thread; the
        // server work happens in the RequestRemoveAnnotationFromUserSavings handler.
        final WorldAnnotation wa = tag.worldAnnotation;
        RequestRemoveAnnotationFromUserSavings rq = new RequestRemoveAnnotationFromUserSavings();
        rq.removedAnnotation = wa;
        MainApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                //BUS EVENT
                MainApplication.eventbus.post(rq);
            }
        });


    }

    public void onEventBackgroundThread(RequestRemoveAnnotationFromUserSavings event) {

        removeWorldAnnotationFromUserSavings(event.removedAnnotation);

    }

    /**
     * The steps run in this order: toast, schedule the row removal, call the server, then mark
     * unsaved locally once it confirms. A connection error, a runtime error or a refused delete
     * cancels the pending removal, toasts the failure and puts the item back at its sorted position.
     */
    private void removeWorldAnnotationFromUserSavings(final WorldAnnotation item) {
        // A second executor hop keeps the blocking server call below off the bus delivery thread.
        MainApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                int deletePOS = adapter.getPosition(item);

                // remove the row once the short system animation has finished
                final Runnable removeRow = new Runnable() {
                        @Override
                        public void run () {


                                // Failures while removing, for example when the item is already
                                // gone, are ignored.
                                try {
                                    adapter.remove(item);

                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {

                                }

                        }
                    };

                try {


                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.unpin_stapp, Toast.LENGTH_SHORT).show();

                        }
                    });

                    // The delay is the platform short animation time in milliseconds; a failure
                    // before it fires cancels it, and one after it fires re-adds the item instead.
                    mHandler.postDelayed(removeRow, geocomments.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));

                    // Blocking call keyed by the annotation's guid; it returns whether the server
                    // removed the current user from the annotation's saved users.
                    final boolean success = AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().deleteUserNickNameFromWorldAnnotationSavedUsers(item.guid);
                    if (!success) {
                        // A refused delete is turned into an IllegalStateException so that the
                        // RuntimeException handler performs the same rollback as any other
                        // failure.
                        throw new IllegalStateException();
                    }

                    // The annotation is marked unsaved and looked up again only when the server
                    // confirms the delete.
                    if (success) {
                        item.unmarkSaved();
                        String guid = item.guid;
                        WorldAnnotationContentProviderService.searchOneWorldAnnotation(guid,null);

                    }
                    // This event is posted only once the server has confirmed the delete.
                    AnnotationRemovedFromUserSavings eventAnnotationRemovedFromUserSavings=new AnnotationRemovedFromUserSavings();
                    eventAnnotationRemovedFromUserSavings.removedAnnotation = item;
                    // The AnnotationRemovedFromUserSavings handler in this class removes the row
                    // by position, and its -1 check makes it harmless if removeRow has already
                    // removed it.
                    MainApplication.eventbus.post(eventAnnotationRemovedFromUserSavings);

                } catch (final ConnectException e) {

                    // Cancels the timed removal if it has not run yet; the posted task re-adds the
                    // item in sorted order in case it had.
                    mHandler.removeCallbacks(removeRow);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.unpin_stapp_failed, Toast.LENGTH_SHORT).show();
                            adapter.addToRightPosition(item);
                        }
                    });




                } catch (final RuntimeException e) {

                    // Also catches the IllegalStateException thrown for a refused delete, with the
                    // same rollback as a connection failure.
                    mHandler.removeCallbacks(removeRow);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.unpin_stapp_failed, Toast.LENGTH_SHORT).show();
                            adapter.addToRightPosition(item);
                        }
                    });




                }

            }
        });
    }
    public void onEventBackgroundThread(UpdateAppResume event) {
        // Only an authenticated user gets the refresh, which is scheduled on the main thread 5000
        // ms (5 s) after the resume event.
        final boolean loginresult = AndroidZalneroAPIHelper.getAuthorisationChecker().hasRoleExceptionless(AuthorisationTypes.AUTHENTICATED_USER);
        if (loginresult) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {



                    onRefreshStarted(null);

                }
            },5000);




        }

    }
    public void onEventBackgroundThread(AnnotationRemovedFromUserSavings event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // getPosition gives -1 when the annotation is not in the list, so a second removal
                // of an already removed row is skipped.
                int removePosition=adapter.getPosition(event.removedAnnotation);
                if (removePosition!=-1){

                    adapter.remove(removePosition);

                }

            }
        });

    }
    public void onEventBackgroundThread(AnnotationDeleted event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // Removes by object with no position check, unlike the savings handler above.
                adapter.remove(event.deletedAnnotation);

            }
        });

    }



    public void onEventBackgroundThread(InitialExploreWorldAnnotationLoadComplete event) {
        final boolean loginresult = AndroidZalneroAPIHelper.getAuthorisationChecker().hasRoleExceptionless(AuthorisationTypes.AUTHENTICATED_USER);
        // The refresh goes through onGettingVisible, so its exceptions are swallowed, and it runs
        // only for authenticated users.
        if (loginresult) onGettingVisible();


    }



    public void onEventBackgroundThread(LocationUpdate location) {

        // Each update overwrites the previous scan result.
        lastlocation = location.location;


    }



    public void onEventMainThread(AnnotationAddedToUserSavings event) {
        try {


            // Insertion errors here are discarded silently.
            adapter.addToRightPosition(event.addedAnnotation,true);

        } catch (Exception e) {

        }
    }
    public void onEventMainThread(PostInProgress postDone) {

        // Unlike the neighbouring handlers, this call has no try block, so an exception from the
        // adapter is not caught here.
        adapter.addToRightPosition(postDone.postedAnnotationInprogress,true);


    }
    public void onEventMainThread(UpdatedWorldAnnotation event) {
        try {

            // Passes false where the added and in-progress handlers pass true; failures are
            // printed rather than dropped silently.
            adapter.addToRightPosition(event.updatedWorldAnnotation,false);

        } catch (Exception e) {
            e.printStackTrace();


        }
    }



}
