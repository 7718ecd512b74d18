/*
 * Fills a user-profile list with either the user's own world annotations or the ones they pinned,
 * picking the query API from the adapter's current id. Each of the three query methods builds a
 * WorldAnnotationQuery and packs it, the adapter and an AspectJ JoinPoint into a closure. It hands
 * that closure to the background aspect, which in turn runs a static ...Around method that calls
 * WorldAnnotationContentProviderService.searchWorldAnnotations. The flags isqueryrefresh and
 * isqueryformore are set when a query is sent and cleared in onLoadingComplete; while either is
 * set, new queries are refused, and the flags also drive the header and footer indicators. The
 * constructor registers on the application event bus, and disconnect unregisters it.
 */
package com.zalnero.android.views.profiles;

import com.zalnero.android.MainApplication;
import com.zalnero.android.dataproviders.generic.adapter.ContentProviderAccessor;
import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;
import com.zalnero.android.dataproviders.generic.adapter.DataLoadProgressObserver;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.AEnsureWorldAnnotationContentProviderBackground;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService.LoadingCompleteState;
import com.zalnero.android.views.events.MyUserDataLoadedEvent;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;
import com.zalnero.worldannotation.WorldAnnotationQuery.ApiMethod;

import java.util.Date;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Acts as both the adapter's data source and the observer of its load progress, so the same
 * instance that starts a query also hears when loading finishes.
 */
public class MyWorldAnnotationsContentProviderAccessor extends ContentProviderAccessor<WorldAnnotation, WorldAnnotationQuery> implements
                DataLoadProgressObserver<WorldAnnotationQuery> {

    /**
     * Adapter ids passed to adapter.reset and compared with adapter.getId(); MYPINS selects the
     * pinned-annotations API, and any other id selects the user's own annotations.
     */
    public static final String MYWORLDANNOTATIONS = "MyWorldAnnotations";
    public static final String MYPINS = "MyPins";

    // join point descriptions for the calls that must run in the background
    private static JoinPoint.StaticPart registerAdapterPart = null;
    private static JoinPoint.StaticPart searchForMorePart = null;
    private static JoinPoint.StaticPart searchForUpdatePart = null;
    private static JoinPoint.StaticPart searchTotalRefreshPart = null;

    static {
        // Runs once when the class loads, so every join point built in the query methods can rely
        // on these static parts being set.
        initJoinPoints();
    }

    /**
     * Each static part describes a "method-call" to a static service method; the three search
     * parts share the searchWorldAnnotations signature and differ only in the trailing position
     * argument.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("MyWorldAnnotationsContentProviderAccessor.java",
                MyWorldAnnotationsContentProviderAccessor.class);
        registerAdapterPart = factory.makeSJP("method-call",
                factory.makeMethodSig("40000009", "registerAdapter",
                "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService",
                "com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback", "adapter", "", "void"), 59);
        searchForMorePart = factory.makeSJP("method-call",
                factory.makeMethodSig("40000009", "searchWorldAnnotations",
                "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService",
                "com.zalnero.worldannotation.WorldAnnotationQuery:com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback:java.lang.String:boolean",
                "query:adapter:adapterid:isrefresh", "java.lang.Exception", "void"), 122);
        searchForUpdatePart = factory.makeSJP("method-call",
                factory.makeMethodSig("40000009", "searchWorldAnnotations",
                "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService",
                "com.zalnero.worldannotation.WorldAnnotationQuery:com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback:java.lang.String:boolean",
                "query:adapter:adapterid:isrefresh", "java.lang.Exception", "void"), 166);
        searchTotalRefreshPart = factory.makeSJP("method-call",
                factory.makeMethodSig("40000009", "searchWorldAnnotations",
                "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService",
                "com.zalnero.worldannotation.WorldAnnotationQuery:com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback:java.lang.String:boolean",
                "query:adapter:adapterid:isrefresh", "java.lang.Exception", "void"), 204);
    }

    /**
     * View whose header and footer refresh indicators are shown and hidden as queries start and
     * finish.
     */
    UserProfileView userProfileView;
    /**
     * Nickname the queries are sent for; while it is null, every query method returns false
     * without touching the adapter.
     */
    String userfqnickname = null;

    public MyWorldAnnotationsContentProviderAccessor(String fqnickname, UserProfileView userProfileView) {
        this.userfqnickname = fqnickname;
        this.userProfileView = userProfileView;
        // Registration must be matched by disconnect, or the event bus keeps delivering events to
        // this accessor.
        MainApplication.eventbus.register(this);
    }

    /**
     * Resets the adapter only when the loaded user differs from the current one: with current "a"
     * and an event for "b", the nickname becomes "b" and the list is cleared; an event for "a"
     * changes nothing.
     */
    public void onEventMainThread(MyUserDataLoadedEvent event) {

        // update myworldannotations content adapter when userdata is loaded
        if (userfqnickname == null || !userfqnickname.equals(event.userData.userNickName.uniqueNickName)) {
            // new user logged in
            this.userfqnickname = event.userData.userNickName.uniqueNickName;
            adapter.reset();
        }
    }

    /**
     * Unlike the event handler, this does not reset the adapter; the new nickname is only used by
     * the next query.
     */
    public void setUserFqNickname(String fqnickname) {
        this.userfqnickname = fqnickname;
    }

    /**
     * Set when a refresh (update or total) is sent, and cleared in onLoadingComplete only for a
     * Network or Exception completion.
     */
    private boolean isqueryrefresh = false;
    /**
     * Set when an older-items query is sent, and cleared by every onLoadingComplete.
     */
    private boolean isqueryformore = false;

    /**
     * Guards switching the adapter id against the query methods reading it to choose the API.
     */
    private Object lockswitch = new Object();

    @Override
    public void connectToProvider() {
        // no such action needed
    }

    /**
     * Called by RegisterAdapterClosure; registers the callback with the service so loaded data is
     * delivered to it.
     */
    static final void registerAdapterAround(MyWorldAnnotationsContentProviderAccessor accessor,
            ContentProviderCallback callback, JoinPoint point) {
        WorldAnnotationContentProviderService.registerAdapter(callback);
    }

    // hands the closure to the aspect that makes sure the provider call runs in the background
    private static void ensureBackgroundExecution(AroundClosure closure) {
        try {
            AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
            background.ensurebackgroundexecution(closure.linkClosureAndJoinPoint(4096));
        } catch (Throwable t) {
            // Passes any throwable on unchanged through rethrow, so checked exceptions reach
            // callers without a throws clause; in the query methods they end in the catch block
            // and the method returns false before any flag is set.
            throw rethrow(t);
        }
    }

    /**
     * The closure state order {accessor, callback, join point} must match the indexes read in
     * RegisterAdapterClosure.run.
     */
    @Override
    public void registerCachedDataAdapterForCallbacks() {
        JoinPoint point = Factory.makeJP(registerAdapterPart, this, null, adapter);
        Object[] closureState = { this, adapter, point };
        ensureBackgroundExecution(new RegisterAdapterClosure(closureState));
    }

    /**
     * Clears both flags and hides both indicators before switching to the pinned list, so a query
     * pending for the old list no longer blocks queries for the new one.
     */
    public void setToMyPins() {
        synchronized (lockswitch) {
            this.isqueryrefresh = false;
            this.isqueryformore = false;
            userProfileView.showOrHideHeaderRefreshIndicator(false);
            userProfileView.showOrHideFooterRefreshIndicators(false);
            adapter.reset(MYPINS);
        }
    }

    /**
     * Same as setToMyPins, but switches the adapter back to the user's own annotations.
     */
    public void setToMyWorldAnnotations() {
        synchronized (lockswitch) {
            this.isqueryrefresh = false;
            this.isqueryformore = false;
            userProfileView.showOrHideHeaderRefreshIndicator(false);
            userProfileView.showOrHideFooterRefreshIndicators(false);
            adapter.reset(MYWORLDANNOTATIONS);
        }
    }

    /**
     * Pages backwards: with an empty list it falls back to a total refresh; otherwise it asks for
     * items older than the last one shown, and returns false if no user is set, a query is
     * pending, or anything throws.
     */
    @Override
    public boolean queryForMore(String adapterid) {
        try {
            if (null == userfqnickname)
                return false;
            else if (adapter.getCount() == 0)
                return this.queryForTotalRefresh(adapterid);
            else {
                if (this.isqueryrefresh || this.isqueryformore)
                    return false;
                else {
                    WorldAnnotationQuery query = null;
                    synchronized (lockswitch) {
                        if (adapter.getId().equals(MYPINS))
                            query = new WorldAnnotationQuery(ApiMethod.MyPinnedWorldAnnotations);
                        else
                            query = new WorldAnnotationQuery(ApiMethod.MyWorldAnnotations);
                    }
                    query.location = null;
                    query.newerThan = null;
                    // if elements in list, get oldest element in list
                    query.olderThan = adapter.getItem(adapter.getCount() - 1).date.getTime();
                    query.userFqNickname = userfqnickname;

                    // Holding querylock, which onLoadingComplete also takes, makes a completion
                    // arriving on another thread wait until the flag and footer indicator are set,
                    // so it clears them instead of running first.
                    synchronized (querylock) {
                        JoinPoint point = Factory.makeJP(searchForMorePart, this, null,
                                new Object[] { query, adapter, adapterid, Conversions.booleanObject(false) });
                        // The order {accessor, query, callback, adapter id, boxed false, join
                        // point} must match SearchForMoreClosure.run; false marks this as not a
                        // refresh.
                        Object[] closureState = { this, query, adapter, adapterid, Conversions.booleanObject(false), point };
                        ensureBackgroundExecution(new SearchForMoreClosure(closureState));
                        this.isqueryformore = true;
                        this.userProfileView.showOrHideFooterRefreshIndicators(true);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs inside the closure in the background; throwables from the service are rethrown
     * unchecked.
     */
    static final void searchForMoreAround(MyWorldAnnotationsContentProviderAccessor accessor,
            WorldAnnotationQuery query, ContentProviderCallback callback, String adapterid, boolean isrefresh, JoinPoint point) {
        try {
            WorldAnnotationContentProviderService.searchWorldAnnotations(query, callback, adapterid, isrefresh);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Shared between the query methods and onLoadingComplete so that setting and clearing the
     * pending flags never interleave.
     */
    Object querylock = new Object();

    /**
     * Fetches items newer than the first (newest) one shown; an empty list falls back to a total
     * refresh.
     */
    @Override
    public boolean queryForUpdate(String adapterid) { // updates == refresh
        try {
            if (null == userfqnickname)
                return false;
            else if (adapter.getCount() == 0)
                return this.queryForTotalRefresh(adapterid);
            else {
                if (this.isqueryrefresh || this.isqueryformore)
                    return false;
                else {
                    Date d = adapter.getItem(0).date;

                    WorldAnnotationQuery query = null;
                    synchronized (lockswitch) {
                        if (adapter.getId().equals(MYPINS))
                            query = new WorldAnnotationQuery(ApiMethod.MyPinnedWorldAnnotations);
                        else
                            query = new WorldAnnotationQuery(ApiMethod.MyWorldAnnotations);
                    }
                    query.location = null;
                    // If item 0 has a date of 5000 ms, newerThan = 5000; without a date, newerThan
                    // is left as the query was constructed.
                    if (d != null)
                        query.newerThan = d.getTime();
                    query.olderThan = null;
                    query.userFqNickname = userfqnickname;

                    synchronized (querylock) {
                        JoinPoint point = Factory.makeJP(searchForUpdatePart, this, null,
                                new Object[] { query, adapter, adapterid, Conversions.booleanObject(true) });
                        // Boxed true marks a refresh; the index order must match
                        // SearchForUpdateClosure.run.
                        Object[] closureState = { this, query, adapter, adapterid, Conversions.booleanObject(true), point };
                        ensureBackgroundExecution(new SearchForUpdateClosure(closureState));
                        // Only the header indicator is shown, because new items arrive at the top
                        // of the list.
                        this.isqueryrefresh = true;
                        this.userProfileView.showOrHideHeaderRefreshIndicator(true);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs inside the closure in the background; throwables from the service are rethrown
     * unchecked.
     */
    static final void searchForUpdateAround(MyWorldAnnotationsContentProviderAccessor accessor,
            WorldAnnotationQuery query, ContentProviderCallback callback, String adapterid, boolean isrefresh, JoinPoint point) {
        try {
            WorldAnnotationContentProviderService.searchWorldAnnotations(query, callback, adapterid, isrefresh);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reloads the list with no date bounds; it is also the target of the two other query methods
     * when the adapter is empty, and it refuses while any query is pending.
     */
    @Override
    public boolean queryForTotalRefresh(String adapterid) {
        try {
            if (null == userfqnickname || this.isqueryrefresh || this.isqueryformore)
                return false;

            else {
                WorldAnnotationQuery query = null;
                synchronized (lockswitch) {
                    if (adapter.getId().equals(MYPINS))
                        query = new WorldAnnotationQuery(ApiMethod.MyPinnedWorldAnnotations);
                    else
                        query = new WorldAnnotationQuery(ApiMethod.MyWorldAnnotations);
                }

                query.location = null;
                query.newerThan = null;
                query.userFqNickname = this.userfqnickname;
                query.olderThan = null;

                synchronized (querylock) {
                    JoinPoint point = Factory.makeJP(searchTotalRefreshPart, this, null,
                            new Object[] { query, adapter, adapterid, Conversions.booleanObject(true) });
                    Object[] closureState = { this, query, adapter, adapterid, Conversions.booleanObject(true), point };
                    ensureBackgroundExecution(new SearchTotalRefreshClosure(closureState));
                    // Shows both indicators but sets only isqueryrefresh, so the completion clears
                    // the footer in any case, and the header only for a Network or Exception
                    // origin.
                    this.userProfileView.showOrHideFooterRefreshIndicators(true);
                    this.userProfileView.showOrHideHeaderRefreshIndicator(true);
                    this.isqueryrefresh = true;
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs inside the closure in the background; throwables from the service are rethrown
     * unchecked.
     */
    static final void searchTotalRefreshAround(MyWorldAnnotationsContentProviderAccessor accessor,
            WorldAnnotationQuery query, ContentProviderCallback callback, String adapterid, boolean isrefresh, JoinPoint point) {
        try {
            WorldAnnotationContentProviderService.searchWorldAnnotations(query, callback, adapterid, isrefresh);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void disconnect() {
        // stop receiving user data events once the view is discarded
        MainApplication.eventbus.unregister(this);
    }

    @Override
    public void deleteElement(WorldAnnotation e) {
        // currently not needed
    }

    @Override
    public void onLoadingStarted() {
        // not needed
    }

    /**
     * Locks both this and querylock. With a refresh pending, only a Network or Exception origin
     * clears the flag and the header, so other origins leave new queries refused. With none
     * pending, the header is simply hidden. Footer state is reset on every call.
     */
    @Override
    public synchronized void onLoadingComplete(boolean isSuccess, LoadingCompleteState origin, String adapterID,
                    WorldAnnotationQuery query, int resultitems) {
        synchronized (querylock) {
            if (this.isqueryrefresh) {
                if (origin.equals(LoadingCompleteState.Network) || origin.equals(LoadingCompleteState.Exception)) {
                    this.isqueryrefresh = false;
                    this.userProfileView.showOrHideHeaderRefreshIndicator(false);
                }
            } else {
                this.userProfileView.showOrHideHeaderRefreshIndicator(false);
            }
            this.isqueryformore = false;
            this.userProfileView.showOrHideFooterRefreshIndicators(false);
        }
    }

    @Override
    public void receiveLoadEOF(LoadingCompleteState origin) {
        super.receiveLoadEOF(origin);
        // Once the base class has handled the end of data, the footer indicator is hidden because
        // no further page will load.
        this.userProfileView.showOrHideFooterRefreshIndicators(false);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException and the cast is erased, so the
        // original throwable propagates as is; callers write "throw rethrow(t)" only to satisfy
        // the compiler, since this never returns.
        throw (T) thrown;
    }
}
