/*
 * Serves world annotation lists to adapters in stages. The first stage reads the cached
 * query-result table. The second reads annotations stored locally for the query's date window. The
 * third submits a background network fetch whose reply is upserted into the local tables and the
 * query cache before being handed to the adapter. One of four QueryExecutor instances is chosen
 * from the query's apiMethod to supply the local and server lookups for that kind of query. The
 * static state is shared by all callers: a lazily built database helper, a map of registered
 * adapters, a set of hash values of network fetches in flight guarded by its own monitor, and
 * insertlock, which keeps network inserts and the cleanup job apart. Eviction, size-triggered
 * cleanup, replay of pending uploads, single-annotation lookup, rating and deletion work on the
 * same tables.
 */
package com.zalnero.android.dataproviders.worldannotation.contentprovider;

import com.zalnero.android.MainApplication;
import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;
import com.zalnero.android.dataproviders.worldannotation.entities.CachedApiExecutionsUploadSyncTasks;
import com.zalnero.android.dataproviders.worldannotation.entities.CachedWaQueries;
import com.zalnero.android.dataproviders.worldannotation.entities.WorldAnnotationOrmWrapper;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.ClientWorldAnnotationQueryResponse;
import com.zalnero.android.serverapi.api.client.ResultExpectation;
import com.zalnero.android.views.events.AnnotationDeleted;
import com.zalnero.android.views.events.UpdatedWorldAnnotation;
import com.zalnero.generaldatatypes.CacheInfo;
import com.zalnero.worldannotation.RateAction;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;
import com.zalnero.worldannotation.WorldAnnotationQueryResponse;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.magicwerk.brownies.collections.GapList;

/**
 * Content provider service for world annotations
 *
 */
public class WorldAnnotationContentProviderService {
    /**
     * Threshold that checkcleanupDB compares with getDataBaseSize(); 3 * 1024 * 1024 = 3,145,728.
     */
    private static long approximatecachesize = 3 * 1024 * 1024;
    /**
     * By default the lower time border is 5 hours after the epoch.
     */
    public static final long DEFAULT_NEWERTHAN = (5 * 60 * 60) * 1000;

    /**
     * By default the upper time border lies far in the future (year 2100).
     */
    public static final long DEFAULT_OLDERTHAN = 4102462800000L;

    /**
     * Built on first use by getWorldAnnotationDatabaseHelper and never reset in this class.
     */
    private static WorldAnnotationDatabaseHelper worldAnnotationDatabaseHelper;

    /**
     * Adapters keyed by getId(), so registering a second adapter with the same id replaces the
     * first. Every access synchronizes on the map itself.
     */
    private static Map<String, ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery>> registeredadapters = new HashMap<>(
            5);

    /**
     * Hash values of the narrowed queries whose NetworkWaRetrivalTask is queued or running. This
     * keeps a second identical fetch from being submitted. executeQuery adds an entry, and the
     * task's finally block or executeQuery's catch blocks remove it.
     */
    private static Set<Integer> currentexecutingnetworkquery = new HashSet<>(35);

    /**
     * Page limit passed to the cache and DAO lookups. executeQuery also uses it to choose
     * limittopending and to cap the expected result sent to the server.
     */
    static int pageSize = 20;
    /**
     * 300,000 ms. A non-refresh call skips the network when the cached result is younger than
     * this. The absolute difference is used, so a cachingDate up to 5 minutes in the future also
     * counts as fresh.
     */
    private static final long Cached_Query_Invalidation_Timeout = 1000 * 60 * 5; //5 Min

    /**
     * Synchronized so that concurrent first callers build only one helper, created from the
     * application context.
     */
    static synchronized WorldAnnotationDatabaseHelper getWorldAnnotationDatabaseHelper() {
        if (worldAnnotationDatabaseHelper == null) {
            worldAnnotationDatabaseHelper = new WorldAnnotationDatabaseHelper(
                    MainApplication.getAppContext());
        }
        return worldAnnotationDatabaseHelper;
    }

    /**
     * Registration is what lets evictFromCache reach an adapter. searchWorldAnnotations receives
     * its adapter as an argument and does not consult this map.
     */
    public static void registerAdapter(
            ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery> adapter) {
        synchronized (registeredadapters) {
            registeredadapters.put(adapter.getId(), adapter);
        }
    }

    /**
     * Removes by id, so whatever adapter is currently stored under that id is dropped, even if it
     * is a different instance.
     */
    public static void unregisterAdapter(
            ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery> adapter) {
        synchronized (registeredadapters) {
            if (registeredadapters.containsKey(adapter.getId())) {
                registeredadapters.remove(adapter.getId());
            }
        }
    }

    /**
     * Runs the full staged load: cache, then local rows, then network.
     */
    @EnsureWorldAnnotationContentProviderBackground
    public static void searchWorldAnnotations(WorldAnnotationQuery query,
                                              ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery> adapter, String adapterid, boolean isrefresh)
            throws Exception {
       searchWorldAnnotations(query, adapter, adapterid, isrefresh,false);
    }
    /**
     * Picks the executor from apiMethod. An apiMethod outside these four produces no callbacks at
     * all.
     */
    @EnsureWorldAnnotationContentProviderBackground
    public static void searchWorldAnnotations(WorldAnnotationQuery query,
                                              ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery> adapter, String adapterid, boolean isrefresh,boolean onlydirty)
            throws Exception {
        if (query.apiMethod
                .equals(WorldAnnotationQuery.ApiMethod.PinnedWorldAnnotationsOfUser)) {
            executeQuery(query, adapter, adapterid,getPinnedWorldAnnotationsOfUser, isrefresh,onlydirty);
        } else if (query.apiMethod
                .equals(WorldAnnotationQuery.ApiMethod.MyPinnedWorldAnnotations)) {
            executeQuery(query, adapter, adapterid, getMyPinnedWorldAnnotations, isrefresh,onlydirty);
        } else if (query.apiMethod
                .equals(WorldAnnotationQuery.ApiMethod.MyWorldAnnotations)) {
            executeQuery(query, adapter, adapterid, getMyWorldAnnotations, isrefresh,onlydirty);
        } else if (query.apiMethod
                .equals(WorldAnnotationQuery.ApiMethod.NearWorldAnnotations)) {
            executeQuery(query, adapter, adapterid,
                    WorldAnnotationContentProviderService.getNearWorldAnnotations, isrefresh,onlydirty);
        }
    }

    /**
     * The adapter sees the stages in this order: Cached (plus onEOF if the cache says the list
     * ends), then DirtyCache, then Network. Network comes either at once when the fetch is
     * skipped, or later from NetworkWaRetrivalTask. Data is handed over once after the local
     * stages and again when network rows arrive.
     */
    private static void executeQuery(WorldAnnotationQuery query, ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery> adapter, String adapterid, QueryExecutor queryexecutor, boolean isrefresh,boolean onlydirty) {

        try {
            // Local-only path with no cache lookup and no network. Both DirtyCache and Network are
            // reported with the same count so the adapter treats loading as finished.
            if (onlydirty) {
                List<WorldAnnotation> cachedqueryres = queryexecutor
                        .dirtyqueryres(query, false);
                int ressize = 0;
                if (adapter != null) {
                    if (cachedqueryres != null && cachedqueryres.size() != 0) {
                        ressize = cachedqueryres.size();
                        adapter.addData(cachedqueryres, adapterid, query);
                    }
                    adapter.onloadingcomplete(true,
                        LoadingCompleteState.DirtyCache, adapterid, query,
                        ressize);
                adapter.onloadingcomplete(true,
                        LoadingCompleteState.Network, adapterid,
                        query, ressize);


                }
            } else {
                // Collects annotations from every local stage without duplicate guids. The same
                // list is later sent to the server as the expected result.
                List<WorldAnnotation> expectedresult = new GapList<WorldAnnotation>(30);
                // The first cache lookup uses the query exactly as the caller gave it.
                CachedWaQueriesDaoImpl.CachedWaResult cachedwares = queryexecutor
                        .cachedqueryres(query);
                List<WorldAnnotation> cachedqueryres = cachedwares.was;
                int ressize = 0;
                if (cachedqueryres != null && cachedqueryres != null && cachedqueryres.size() != 0) {
                    ressize = cachedqueryres.size();
                    addAllCheckContains(cachedqueryres, expectedresult);
                }

                // Copy of the query whose time bounds are narrowed to the adapter's VALID entries.
                // This copy is the key for the second cache lookup, the network request and the
                // in-flight set.
                WorldAnnotationQuery refreshwithonlyvalidWAs = new WorldAnnotationQuery(
                        query);
                // If the adapter holds a VALID entry, newerThan becomes that entry's date in
                // milliseconds. With none, the bound is cleared. Either way the bound is only
                // touched when the caller set one.
                if (query.newerThan !=null && adapter != null) {
                    WorldAnnotation firstvalidwa = adapter
                            .getFirstElementByCacheProperty(CacheInfo.VALID);
                    if (firstvalidwa == null) {
                        refreshwithonlyvalidWAs.newerThan = null;
                    } else {
                        Date d = null;
                        if (firstvalidwa != null) {
                            d = firstvalidwa.date;
                        }
                        refreshwithonlyvalidWAs.newerThan = d.getTime();
                    }
                }
                // Same for olderThan using the last VALID entry. If that entry has a null date,
                // the caller's olderThan is kept.
                if (query.olderThan !=null && adapter != null) {
                    WorldAnnotation lastvalid = adapter
                            .getLastElementByCacheProperty(CacheInfo.VALID);
                    if (lastvalid == null) {
                        refreshwithonlyvalidWAs.olderThan = null;
                    } else if (lastvalid != null && lastvalid.date != null) {
                        Date d = lastvalid.date;
                        refreshwithonlyvalidWAs.olderThan = d.getTime();
                    }
                }

                // A second lookup runs only when narrowing changed the hash. From here on,
                // cachedwares holds this second result, so its eof, cachingDate and somewasMissing
                // drive the checks below.
                if (query.hashValue() != refreshwithonlyvalidWAs.hashValue()) {
                    cachedwares = queryexecutor
                            .cachedqueryres(refreshwithonlyvalidWAs);
                    cachedqueryres = cachedwares.was;
                    if (cachedqueryres != null) {
                        ressize = ressize + cachedqueryres.size();
                        addAllCheckContains(cachedqueryres, expectedresult);
                    }
                }
                // The Cached count adds both lookups before deduplication. For example, 5 and 3
                // results sharing 2 guids report 8, while expectedresult holds 6.
                if (adapter != null) {
                    adapter.onloadingcomplete(true,
                            LoadingCompleteState.Cached, adapterid, query, ressize);
                    if(cachedwares.eof){
                        adapter.onEOF(LoadingCompleteState.Cached,adapterid,query);
                    }
                }

                // Stays true when the cache reported eof or returned at least pageSize rows. With
                // pageSize 20, a non-eof cache hit of 12 rows sets it to false. The flag is passed
                // as the DAO's last argument.
                boolean limittopending = true;

                if (!cachedwares.eof && (cachedqueryres == null || cachedqueryres.size() == 0 || cachedqueryres.size()<pageSize)) {
                    limittopending = false;
                }


                // Local rows are merged into the same list. The adapter receives the combined
                // cache and local list in one addData call.
                cachedqueryres = queryexecutor.dirtyqueryres(query,limittopending);
                ressize = 0;
                if (adapter != null) {
                    if (cachedqueryres != null && cachedqueryres.size() != 0) {
                        ressize = cachedqueryres.size();
                        addAllCheckContains(cachedqueryres, expectedresult);
                    }
                    if (expectedresult != null && expectedresult.size() > 0) {
                        adapter.addData(expectedresult, adapterid, query);
                    }
                    adapter.onloadingcomplete(true,
                            LoadingCompleteState.DirtyCache, adapterid, query,
                            ressize);

                }



                // When more than 5 tasks wait in the application executor's queue, no fetch is
                // submitted and Network is reported at once with 0 results.
                if (MainApplication.getExecutor().getQueue().size() > 5) {
                    adapter
                            .onloadingcomplete(
                                    true,
                                    LoadingCompleteState.Network,
                                    adapterid,
                                    query,
                                    0);
                    return;
                }
                // Only the first pageSize entries are sent as the expectation; for example, 23
                // becomes 20. subList returns a view of the GapList.
                if(expectedresult.size() > pageSize){
                    expectedresult = expectedresult.subList(0,pageSize);
                } 
                // An empty expectation is passed as null, which NetworkWaRetrivalTask treats as
                // eof.
                if (expectedresult.size() == 0)
                    expectedresult = null;
                // Checking and adding under the same lock stops two callers with the same narrowed
                // query from both submitting a task.
                synchronized (currentexecutingnetworkquery) {
                    int queryid = refreshwithonlyvalidWAs.hashValue();
                    if (!currentexecutingnetworkquery.contains(queryid)) {
                        // For a non-refresh call with a cache result younger than the timeout and
                        // nothing missing, the fetch is skipped and Network is reported with 0. If
                        // this check throws, the trace is printed and the fetch goes ahead.
                        try {
                            // check last query execution
                            if (!isrefresh && cachedwares != null &&  cachedwares.cacheResAvailable && cachedwares.cachingDate !=null && Math.abs(cachedwares.cachingDate.getTime() - new Date().getTime()) < Cached_Query_Invalidation_Timeout && cachedwares.cacheResAvailable && !cachedwares.somewasMissing) {
                                adapter
                                        .onloadingcomplete(
                                                true,
                                                LoadingCompleteState.Network,
                                                adapterid,
                                                query,
                                                0);
                                return;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Marked before submission. The task's finally block removes the entry
                        // whether the fetch succeeds or fails.
                        currentexecutingnetworkquery.add(queryid);
                        MainApplication
                                .getExecutor()
                                .execute(
                                        new NetworkWaRetrivalTask(
                                                expectedresult,
                                                adapterid, adapter, queryexecutor,
                                                refreshwithonlyvalidWAs));

                    }
                }
            }
        } catch (SQLException e) {
            // On a database failure, the query's hash is dropped from the in-flight set if
            // present, and the adapter gets Exception with success false.
            synchronized (currentexecutingnetworkquery) {
                if (currentexecutingnetworkquery.contains(query.hashValue())) {
                    currentexecutingnetworkquery.remove(query
                            .hashValue());
                }
            }
            if (adapter != null) {
                adapter.onloadingcomplete(false,
                        LoadingCompleteState.Exception, adapterid,
                        query, 0);
            }

        } catch (Throwable e) {
            // Any other Throwable, errors included, is handled the same way as the SQLException
            // above.
            synchronized (currentexecutingnetworkquery) {
                if (currentexecutingnetworkquery.contains(query.hashValue())) {
                    currentexecutingnetworkquery.remove(query
                            .hashValue());
                }
            }
            if (adapter != null) {
                adapter.onloadingcomplete(false,
                        LoadingCompleteState.Exception, adapterid,
                        query, 0);
            }

        }


    }

    /**
     * Per-apiMethod lookup strategy. dirtyqueryres reads the annotation table for the query's date
     * window. cachedqueryres reads the cached query-result table; it is shared by default and
     * overridden for the caller's pinned annotations. networkqueryres asks the server, passing
     * what the client already expects.
     */
    private abstract static class QueryExecutor {
        public abstract List<WorldAnnotation> dirtyqueryres(WorldAnnotationQuery query,boolean limittopending)
                throws SQLException;

        /**
         * Default cache lookup keyed by the query, limited to pageSize rows.
         */
        public CachedWaQueriesDaoImpl.CachedWaResult cachedqueryres(WorldAnnotationQuery query)
                throws SQLException {
            return getWorldAnnotationDatabaseHelper().getCachedWaQueryDao()
                    .getWorldAnnotationsforquery(query, pageSize);
        }

        public abstract ClientWorldAnnotationQueryResponse networkqueryres(
                WorldAnnotationQuery query, ResultExpectation res) throws ConnectException;

    }

    /**
     * Reads by date for query.userFqNickname with both boolean flags false, and asks the server
     * for that user's saved annotations.
     */
    private static QueryExecutor getPinnedWorldAnnotationsOfUser = new QueryExecutor() {
        public List<WorldAnnotation> dirtyqueryres(WorldAnnotationQuery query,boolean limittopending)
                throws SQLException {
            // Null bounds fall back to the defaults. For example, a null newerThan becomes new
            // Date(18,000,000), which is 5 hours after the epoch.
            Long newerThan = query.newerThan, olderThan = query.olderThan;
            if (newerThan == null)
                newerThan = DEFAULT_NEWERTHAN;
            if (olderThan == null)
                olderThan = DEFAULT_OLDERTHAN;

            List<WorldAnnotationOrmWrapper> comments = getWorldAnnotationDatabaseHelper()
                    .getWorldAnnotationDao().getWorldAnnotationsByDateForUser(
                            query.userFqNickname, new Date(newerThan),
                            new Date(olderThan), pageSize,
                            false, false,limittopending);
            return WorldAnnotationOrmWrapper.transformFromOrmWa(comments, true);
        }

        ;

        public com.zalnero.android.serverapi.api.client.ClientWorldAnnotationQueryResponse networkqueryres(
                WorldAnnotationQuery query, ResultExpectation res) throws ConnectException {
            return AndroidZalneroAPIHelper
                    .getRevealAPI()
                    .getWorldAnnotationAPI()
                    .searchSavedWorldAnnotationsForUser(query,
                            query.userFqNickname, res);
        }
    };

    /**
     * Like the other executors, but the cached result is narrowed to annotations for which
     * isSavedByYou() is true. The local lookup passes true as the second flag.
     */
    private static QueryExecutor getMyPinnedWorldAnnotations = new QueryExecutor() {
        public CachedWaQueriesDaoImpl.CachedWaResult cachedqueryres(WorldAnnotationQuery query)
                throws SQLException {
            CachedWaQueriesDaoImpl.CachedWaResult res = getWorldAnnotationDatabaseHelper().getCachedWaQueryDao()
                    .getWorldAnnotationsforquery(query, WorldAnnotationContentProviderService.pageSize);

            // The filtered list replaces res.was in place, so eof and cachingDate on the returned
            // object still describe the unfiltered lookup. A null result or a null list is
            // returned unchanged.
            if (res != null && res.was != null) {
                List<WorldAnnotation> was = new GapList<WorldAnnotation>(res.was.size());
                for (WorldAnnotation wa : res.was) {
                    if (wa.isSavedByYou())
                        was.add(wa);
                }
                res.was = was;
                return res;
            } else {
                return res;
            }
        }

        ;

        // Same window defaults as the other executors. This is the only local lookup that passes
        // true as the second boolean.
        public List<WorldAnnotation> dirtyqueryres(WorldAnnotationQuery query,boolean limittopending)
                throws SQLException {
            Long newerThan = query.newerThan, olderThan = query.olderThan;
            if (newerThan == null)
                newerThan = DEFAULT_NEWERTHAN;
            if (olderThan == null)
                olderThan = DEFAULT_OLDERTHAN;

            List<WorldAnnotationOrmWrapper> comments = getWorldAnnotationDatabaseHelper()
                    .getWorldAnnotationDao().getWorldAnnotationsByDateForUser(
                            query.userFqNickname, new Date(newerThan),
                            new Date(olderThan), pageSize,
                            false, true,limittopending);
            return WorldAnnotationOrmWrapper.transformFromOrmWa(comments, true);
        }

        ;

        public com.zalnero.android.serverapi.api.client.ClientWorldAnnotationQueryResponse networkqueryres(
                WorldAnnotationQuery query, ResultExpectation res)throws ConnectException {
            return AndroidZalneroAPIHelper
                    .getRevealAPI()
                    .getWorldAnnotationAPI()
                    .searchMySavedWorldAnnotations(query,res);
        }

    };

    /**
     * Local lookup identical to the pinned-of-user executor, filtered by query.userFqNickname.
     * Only the server call differs.
     */
    private static QueryExecutor getMyWorldAnnotations = new QueryExecutor() {
        public List<WorldAnnotation> dirtyqueryres(WorldAnnotationQuery query,boolean limittopending)
                throws SQLException {
            Long newerThan = query.newerThan, olderThan = query.olderThan;
            if (newerThan == null)
                newerThan = DEFAULT_NEWERTHAN;
            if (olderThan == null)
                olderThan = DEFAULT_OLDERTHAN;

            List<WorldAnnotationOrmWrapper> comments = getWorldAnnotationDatabaseHelper()
                    .getWorldAnnotationDao().getWorldAnnotationsByDateForUser(
                            query.userFqNickname, new Date(newerThan),
                            new Date(olderThan), pageSize,
                            false, false,limittopending);
            return WorldAnnotationOrmWrapper.transformFromOrmWa(comments, true);
        }

        ;

        public com.zalnero.android.serverapi.api.client.ClientWorldAnnotationQueryResponse networkqueryres(
                WorldAnnotationQuery query, ResultExpectation res) throws ConnectException {
            return AndroidZalneroAPIHelper
                    .getRevealAPI()
                    .getWorldAnnotationAPI()
                    .searchMyWorldAnnotations(query,res);
        }

    };

    /**
     * Local lookup by location, using query.location.getBestPoint() and query.radius / 1000f. For
     * example, a radius of 2500 is passed as 2.5f.
     */
    private static QueryExecutor getNearWorldAnnotations = new QueryExecutor() {
        public List<WorldAnnotation> dirtyqueryres(WorldAnnotationQuery query,boolean limittopending)
                throws SQLException {
            Long newerThan = query.newerThan, olderThan = query.olderThan;
            if (newerThan == null)
                newerThan = DEFAULT_NEWERTHAN;
            if (olderThan == null)
                olderThan = DEFAULT_OLDERTHAN;

            List<WorldAnnotationOrmWrapper> comments = getWorldAnnotationDatabaseHelper()
                    .getWorldAnnotationDao().getWorldAnnotationsByGeopoint(
                            query.location.getBestPoint(), query.radius / 1000f,
                            new Date(newerThan), new Date(olderThan), pageSize, false,limittopending);
            return WorldAnnotationOrmWrapper.transformFromOrmWa(comments, true);
        }

        ;

        public com.zalnero.android.serverapi.api.client.ClientWorldAnnotationQueryResponse networkqueryres(
                WorldAnnotationQuery query, ResultExpectation res) throws ConnectException {
            return AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI()
                    .searchWorldAnnotations(query,res);
        }

    };

    /**
     * Appends each source item whose guid is not already in the destination, scanning linearly, so
     * the cost grows with source × destination. Null items and items with a null guid never match,
     * so they are always appended. Repeats within the source are caught because earlier ones are
     * already in the destination.
     */
    private static void addAllCheckContains(List<WorldAnnotation> source,
                                            List<WorldAnnotation> destination) {
        for (WorldAnnotation toadd : source) {
            boolean contains = false;
            for (WorldAnnotation destinationwas : destination) {
                if (destinationwas != null && destinationwas.guid != null && toadd != null && toadd.guid != null && toadd.guid.equals(destinationwas.guid)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                destination.add(toadd);
            }
        }
    }

    /**
     * Stage names passed to onloadingcomplete and onEOF.
     */
    public enum LoadingCompleteState {
        Cached, DirtyCache, Network, Exception, AlreadyExecuting
    }

    /**
     * For each guid, deletes the row and posts AnnotationDeleted even when no row matched. If
     * deleteById throws, no event is posted and affectedrows stays 0. Registered adapters are told
     * to remove the guid only when a row was actually deleted.
     */
    @EnsureWorldAnnotationContentProviderBackground
    public static void evictFromCache(List<String> invalidwas) {
        if (invalidwas == null)
            return;
        for (String guid : invalidwas) {
            // delete from big cached table
            int affectedrows = 0;
            try {
                affectedrows = getWorldAnnotationDatabaseHelper().getWorldAnnotationDao().deleteById(guid);
                AnnotationDeleted eventAnnotationDeleted = new AnnotationDeleted();
                eventAnnotationDeleted.deletedAnnotation = guid;
                MainApplication.eventbus.post(eventAnnotationDeleted);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            if (affectedrows > 0) {
                // remove from all adapters
                try {
                    // Copying under the lock lets adapter callbacks run without holding the map.
                    // It also means register or unregister calls during the loop cannot disturb
                    // the iteration.
                    List<ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery>> adapters;
                    synchronized (registeredadapters) {
                        adapters = new ArrayList<>(registeredadapters.values());
                    }
                    for (ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery> a : adapters) {
                        a.remove(guid);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // If adapters couldn't deleted then this is not a big deal we deleted the wa from the cache at least
                }
            }
        }
    }


    /**
     * Non-null while a cleanup run is scheduled. checkcleanupDB uses it to avoid scheduling twice,
     * and cleanupjob resets it when done.
     */
    private static ScheduledFuture<?> scheduledcleanupjob = null;
    /**
     * Held by cleanupjob and by NetworkWaRetrivalTask while it upserts results, so deletion and
     * insertion of network rows never overlap.
     */
    private static Object insertlock = new Object();
    /**
     * Frees space in two phases under insertlock. The first phase deletes old cached query
     * results; the second deletes old annotation rows that no cached result still references.
     */
    private static Runnable cleanupjob = new Runnable() {
        @Override
        public void run() {
            synchronized (insertlock) {
                try {
                    // Each round deletes the rows of one query hash, the oldest, and adds an
                    // estimated 20 to deleted. With cached = 100, the rounds stop after the third,
                    // when deleted reaches 60 against a target of 50. At most 20 rounds run, and a
                    // single round runs when cached is 20 or less.
                    long cached = getWorldAnnotationDatabaseHelper().getCachedWaQueryDao().countOf();
                    long deleted = 0;
                    int maxexecs = 0;
                    do {
                        List<CachedWaQueries> a = getWorldAnnotationDatabaseHelper().getCachedWaQueryDao().getOldestQueryResults(20);
                        if (a != null && a.size() > 0) {
                            getWorldAnnotationDatabaseHelper().getCachedWaQueryDao().deleteQueryResults(a.get(0).queryhash);
                        }
                        deleted += 20;
                        maxexecs++;
                    } while (deleted < cached / 2 && cached > 20 && maxexecs < 20);

                    // Here deleted counts rows actually removed. Each round re-reads the oldest 20
                    // annotations and deletes those absent from every cached result, for up to 200
                    // rounds.
                    cached = getWorldAnnotationDatabaseHelper().getWorldAnnotationDao().countOf();
                    deleted = 0;
                    maxexecs = 0;

                    do {
                        List<WorldAnnotationOrmWrapper> woas = getWorldAnnotationDatabaseHelper().getWorldAnnotationDao().getOldestWAQueryResults(20);
                        for (WorldAnnotationOrmWrapper wa : woas) {
                            if (!getWorldAnnotationDatabaseHelper().getCachedWaQueryDao().worldAnnotationExistsInResult(wa)) {
                                deleted += getWorldAnnotationDatabaseHelper().getWorldAnnotationDao().deleteById(wa.guid);
                            }
                        }
                        maxexecs++;
                    } while (deleted < cached / 2 && cached > 20 && maxexecs < 200);


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Cleared after the lock is released and also after a failure, so the next
            // checkcleanupDB call can schedule again.
            scheduledcleanupjob = null;
        }
    };

    /**
     * When the database exceeds the threshold and no run is pending, schedules cleanupjob 20
     * seconds later.
     */
    public static void checkcleanupDB() {
        long dbsize = getWorldAnnotationDatabaseHelper().getDataBaseSize();
        if (dbsize > approximatecachesize && scheduledcleanupjob == null) {
            scheduledcleanupjob = MainApplication.scheduler.schedule(cleanupjob, 20, TimeUnit.SECONDS);
        }
    }

    /**
     * Stores the annotation as a pending upload. A database error is printed and swallowed.
     */
    public static void addWorldAnnotion(WorldAnnotation comment) {
        try {
            getWorldAnnotationDatabaseHelper().getWorldAnnotationDao()
                    .savePendingUploadWorldAnnotation(comment);


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates the annotation row. A database error is only printed.
     */
    public static void upsertWorldAnnotation(WorldAnnotation comment) {
        try {
            getWorldAnnotationDatabaseHelper().getWorldAnnotationDao()
                    .upsertWorldAnnotation(comment);


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for a single oldest pending upload. A database error also yields false.
     */
    public static boolean hasAnythingToUpload() {
        try {
            List<CachedApiExecutionsUploadSyncTasks> tasks = getWorldAnnotationDatabaseHelper().getCachedApiExecutionsUploadSyncTasksDao().getOldestPendingUploads(1);
            if (tasks != null && tasks.size() > 0)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Replays pending uploads in pages of 20, for at most 20 pages, so up to 400 tasks per call.
     * Returns false on a ConnectException or an outer database error. Returns true when the queue
     * is empty, when a page comes back short, or when the page cap is reached.
     */
    public static boolean douploads() {
        try {
            int pagesize = 20;
            int preventendlessiterations = 0;
            do {
                preventendlessiterations++;
                List<CachedApiExecutionsUploadSyncTasks> tasks = getWorldAnnotationDatabaseHelper().getCachedApiExecutionsUploadSyncTasksDao().getOldestPendingUploads(pagesize);

                if (tasks == null || tasks.size() == 0)
                    return true;

                for (CachedApiExecutionsUploadSyncTasks task : tasks) {
                    String waguid = null;
                    try {

                        // For a delete task, the server delete runs first. Only then are the task
                        // row and the local copy removed.
                        if (task.apiMethod.equals("api://deleteworldannotation")) {
                            waguid = task.extractrequest(String.class);
                            AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().deleteWorldAnnotation(waguid);
                            getWorldAnnotationDatabaseHelper().getCachedApiExecutionsUploadSyncTasksDao().deleteById(task.id);
                            List<String> invalid = new ArrayList<String>(1);
                            invalid.add(waguid);
                            evictFromCache(invalid);


                        } else if (task.apiMethod.equals("api://pinworldannotation")) {

                        }
                    } catch (ConnectException e) {
                        // Stopping here leaves this task and every later one stored for the next
                        // call.
                        return false;
                    } catch (SQLException e) {
                        // A database error on one task is printed, and the loop continues with the
                        // next task, which stays queued.
                        e.printStackTrace();
                    } catch (Exception e) {
                        // For other failures once the guid has been read, the local copy is
                        // evicted and the task deleted so it is not retried. If reading the guid
                        // failed, the task stays.
                        if (waguid != null) {
                            List<String> invalid = new ArrayList<String>(1);
                            invalid.add(waguid);
                            if (task.id != 0)
                                evictFromCache(invalid);
                            getWorldAnnotationDatabaseHelper().getCachedApiExecutionsUploadSyncTasksDao().deleteById(task.id);
                        }
                    }


                }

                // A full page under the iteration cap means more tasks may be waiting, so the next
                // page is fetched.
                if (tasks != null && tasks.size() == pagesize && preventendlessiterations < 20)
                    continue;
                else
                    return true;
            } while (true);


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Background fetch for one narrowed query. It stores the server reply and reports it to the
     * adapter.
     */
    private static class NetworkWaRetrivalTask implements Runnable {
        List<WorldAnnotation> finalexpectedresult = null;
        String adapterid;
        ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery> adapter;
        QueryExecutor queryexecutor;
        WorldAnnotationQuery query;

        public NetworkWaRetrivalTask(List<WorldAnnotation> finalexpectedresult, String adapterid,ContentProviderCallback<WorldAnnotation, WorldAnnotationQuery> adapter,QueryExecutor queryexecutor,WorldAnnotationQuery query) {
            this.finalexpectedresult = finalexpectedresult;
            this.adapterid = adapterid;
            this.adapter = adapter;
            this.queryexecutor = queryexecutor;
            this.query = query;
        }

        @Override
        public void run() {
            boolean success = false;
            int resultsize = 0;
            try {
                WorldAnnotationQueryResponse resp =
                        new WorldAnnotationQueryResponse();
                // Sending the expected list lets the server answer nothingchanged. The expectation
                // is marked eof when it is null or holds fewer than 20 items.
                resp.worldAnnotations = finalexpectedresult;
                // fewer than 20 expected results (or none) mark the expected result as complete
                if(finalexpectedresult == null || (finalexpectedresult!=null && finalexpectedresult.size()<20)){
                    resp.eof=true;
                }
                ClientWorldAnnotationQueryResponse annosnetwork = queryexecutor
                        .networkqueryres(
                                query,
                                new ResultExpectation(resp));

                // A null or failed response leaves success false. The finally block still reports
                // the Network stage.
                if (annosnetwork != null && !annosnetwork.networkfailed) {
                    success = true;
                    synchronized (WorldAnnotationContentProviderService.insertlock) {

                        // When nothing changed, the expectation's list is reused as the result, so
                        // it is still upserted and recorded for the query. The count stays 0 and
                        // addData is not called.
                        if (annosnetwork.nothingchanged) {
                            resultsize = 0;
                            annosnetwork.worldAnnotations = ((WorldAnnotationQueryResponse) annosnetwork.orginalResultExpectation.expectedresult).worldAnnotations;
                        } else if (annosnetwork.worldAnnotations != null) {
                            resultsize = annosnetwork.worldAnnotations.size();
                        }
                        // The rows returned by upsert are recorded as this query's result together
                        // with the server's eof flag. The fresh cachingDate later lets
                        // executeQuery skip the network.
                        List<WorldAnnotationOrmWrapper> insertedwas = getWorldAnnotationDatabaseHelper().getWorldAnnotationDao().upsert(annosnetwork.worldAnnotations);
                        if(annosnetwork.eof && adapter != null) {
                            adapter.onEOF(LoadingCompleteState.Network,adapterid,query);
                        }
                        getWorldAnnotationDatabaseHelper().getCachedWaQueryDao().upsertQueryResult(query, insertedwas,annosnetwork.eof);
                        if (insertedwas != null) {

                            List<WorldAnnotation> was = new GapList<WorldAnnotation>(insertedwas.size());
                            // Rows that fail extraction are skipped without notice.
                            for (int i = 0; i < insertedwas.size(); i++) {
                                try {
                                    was.add(insertedwas.get(i).extractWorldAnnotation());
                                } catch (Exception e) {

                                }
                            }

                            if (adapter != null && !annosnetwork.nothingchanged) {
                                adapter.addData(was, adapterid, query);

                            }
                        }
                    }
                }

            } catch (SQLException e) {
                success = false;
            } catch (Throwable e) {
                success = false;
            } finally {
                // Removes the in-flight mark that executeQuery added for this narrowed query. It
                // reports the Network stage with the outcome and count, whatever happened above.
                int queryid = query.hashValue();
                synchronized (currentexecutingnetworkquery) {
                    if (currentexecutingnetworkquery.contains(queryid)) {
                        currentexecutingnetworkquery.remove(queryid);
                    }
                    if (adapter != null) {
                        adapter.onloadingcomplete(success,
                                LoadingCompleteState.Network, adapterid, query, resultsize);
                    }
                }
            }
        }
    }

    /**
     * Reads the guid before delegating, so a null annotation throws here, outside the try.
     */
    public static void deleteWorldAnnotation(WorldAnnotation worldAnnotation) {
        final String guid = worldAnnotation.guid;
        deleteWorldAnnotation(guid);
    }

    /**
     * Deletes on the server first. Only on success is the local copy evicted; on failure the trace
     * is printed and the local tables are left as they were.
     */
    @EnsureWorldAnnotationContentProviderBackground
    public static void deleteWorldAnnotation(String worldAnnotationGuid) {

        try {
            AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().deleteWorldAnnotation(worldAnnotationGuid);
            List<String> invalid = new ArrayList<String>(1);
            invalid.add(worldAnnotationGuid);
            evictFromCache(invalid);
        } catch (Exception e) {
            if (e != null)
                e.printStackTrace();
        }

    }

    /**
     * A locally stored copy is delivered first and suppresses the later callback. The server copy
     * is still fetched, posted as UpdatedWorldAnnotation and upserted. If anything throws before a
     * local hit was delivered, the callback receives null.
     */
    public static void searchOneWorldAnnotation(final String worldAnnotationGuid, final WorldAnnotationReceiver callback) {
        boolean found = false;
        try {
            WorldAnnotationOrmWrapper war = getWorldAnnotationDatabaseHelper().getWorldAnnotationDao().queryForId(worldAnnotationGuid);
            if (war != null) {
                if (callback != null) {
                    found = true;
                    callback.receivedWorldAnnotation(war.extractWorldAnnotation());
                    // no return: the server is asked as well to pick up changes
                }
            }

            WorldAnnotation newWa = AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().searchOneWorldAnnotation(worldAnnotationGuid);
            if(!found && callback != null){
                callback.receivedWorldAnnotation(newWa);
            }
            MainApplication.eventbus.post(new UpdatedWorldAnnotation(newWa));
            getWorldAnnotationDatabaseHelper().getWorldAnnotationDao().upsertWorldAnnotation(newWa);
        } catch (Exception e) {
            e.printStackTrace();
            if(!found && callback != null){
                callback.receivedWorldAnnotation(null);
            }
        }

    }

    /**
     * Reports the rate action to the server. The returned annotation is upserted, and the stored
     * version is posted as an update event. A null reply changes nothing.
     */
    @EnsureWorldAnnotationContentProviderBackground
    public static void rateWorldAnnotationByViewTime(RateAction rateAction) {
        try {
            WorldAnnotation wa = AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().reportRateAction(rateAction);
            if(wa != null){
                WorldAnnotation savedWa = getWorldAnnotationDatabaseHelper().getWorldAnnotationDao().upsertWorldAnnotation(wa).extractWorldAnnotation();
                UpdatedWorldAnnotation waUpdate = new UpdatedWorldAnnotation(savedWa);
                MainApplication.eventbus.post(waUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Receives the result of searchOneWorldAnnotation, which may be null when neither source
     * produced an annotation.
     */
    public static interface WorldAnnotationReceiver{
        public void receivedWorldAnnotation(WorldAnnotation worldAnnotation);
    }

    /**
     * Empties the helper's tables; which tables that covers is up to clearTables.
     */
    public static void clearDatabase() {
        getWorldAnnotationDatabaseHelper().clearTables();
    }
}
