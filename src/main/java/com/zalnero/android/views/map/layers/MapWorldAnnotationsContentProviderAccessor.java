/*
 * Feeds a map layer's cached adapter with world annotations through three query kinds: older
 * items, newer items and a full reload, all around the current map point and radius, with the
 * query method chosen by the current mode. Each query is built under lockswitch, wrapped in a
 * closure and handed to AEnsureWorldAnnotationContentProviderBackground together with a JoinPoint.
 * The closure's run calls a static *Impl method, which calls
 * WorldAnnotationContentProviderService. The flags isqueryformore and isqueryrefresh mark a query
 * in flight; a request arriving meanwhile is stored in scheduled, where the latest one overwrites
 * earlier ones, and onLoadingComplete replays it through the adapter once both flags are clear.
 * setNewCoordinates must run before any query does, because every query method returns false until
 * initialised is set.
 */
package com.zalnero.android.views.map.layers;

import com.zalnero.android.dataproviders.generic.adapter.CachedDataAdapter;
import com.zalnero.android.dataproviders.generic.adapter.ContentProviderAccessor;
import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;
import com.zalnero.android.dataproviders.generic.adapter.DataLoadProgressObserver;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.AEnsureWorldAnnotationContentProviderBackground;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import java.util.ArrayList;
import java.util.Date;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import org.geojson.geometry.Point;
import org.oscim.core.GeoPoint;

public class MapWorldAnnotationsContentProviderAccessor extends ContentProviderAccessor<WorldAnnotation, WorldAnnotationQuery> implements DataLoadProgressObserver<WorldAnnotationQuery> {
	
	/**
	 * One static part per call site: 0 for adapter registration, 1 to 3 for the three searches;
	 * each is passed to Factory.makeJP when a join point is built.
	 */
	private static JoinPoint.StaticPart ajc$tjp_0 = null;
	private static JoinPoint.StaticPart ajc$tjp_1 = null;
	private static JoinPoint.StaticPart ajc$tjp_2 = null;
	private static JoinPoint.StaticPart ajc$tjp_3 = null;
	
	static {
		// Runs in the static initializer so all four static parts are non-null before any instance
		// builds a join point.
		ajc$preClinit();
	}
	
	/**
	 * Holds an empty point list until setNewCoordinates replaces the whole object; queries copy
	 * this reference into query.location.
	 */
	ExtendedLocation maplocation = new ExtendedLocation();
	float visibilityradius = 0;
	/**
	 * Stays null until setNewCoordinates runs; onLoadingStarted is only fired when it is non-null.
	 */
	Point maplocationpoint = null;
	
	/**
	 * Every query method returns false while this is false; only setNewCoordinates sets it.
	 */
	protected boolean initialised = false;
	
	/**
	 * Guards the two in-flight flags, scheduled and currentmode.
	 */
	private Object lockswitch = new Object();
	/**
	 * isqueryformore is set after an older-items query is dispatched, isqueryrefresh after an
	 * update or total refresh; while either is true, new queries are deferred.
	 */
	private boolean isqueryformore = false, isqueryrefresh = false;
	
	/**
	 * Told when a query is dispatched, with its map point and radius, and when no query remains in
	 * flight.
	 */
	public interface OnLoadingProgressListener {
		
		public void onLoadingStarted(GeoPoint location, float radius);
		
		public void onLoadingFinished();
	
	}

	private OnLoadingProgressListener onLoadingProgressListener;
	
	public void setOnLoadingProgressListener(OnLoadingProgressListener onLoadingProgressListener) {
		this.onLoadingProgressListener = onLoadingProgressListener;
	}

	/**
	 * The single deferred request; null means nothing is pending.
	 */
	Scheduled scheduled = null;
	
	private enum Scheduled
	{
		
		QUERFORMORE, QUERYFORTOTALREFRESH, QUERYFORUPDATE
	
	}
	
	/**
	 * Returns false only when old and new are both non-null and equal, so "a" to "a" gives false
	 * while null to null gives true. The new value is stored in every case, and a stored null
	 * makes every query method return false.
	 */
	public boolean changeUserFqNickname(String fqnickname)
	{
		boolean wasChanged = false;
		if(fqnickname != null && this.userfqnickname != null && this.userfqnickname.equals(fqnickname))
		{
			this.userfqnickname = fqnickname;
		}else
		{
			wasChanged = true;
			this.userfqnickname = fqnickname;
		}
		
		return wasChanged;
	}
	String userfqnickname;
	
	/**
	 * Starts in EXPLORE mode; setMode changes it later.
	 */
	public MapWorldAnnotationsContentProviderAccessor(EMode mode) {
		this.maplocation.geoPointLocations = new ArrayList<Point>();
		try {
			// If user data is not loaded yet, the exception is printed and the nickname stays
			// null; the check below turns it into an empty string, so queries still pass the null
			// check.
			this.userfqnickname = AndroidZalneroAPIHelper.getUserData().userNickName.uniqueNickName;
		} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
			e.printStackTrace();
		}
		if(userfqnickname==null){
			userfqnickname = "";
		}
		
		currentmode = EMode.EXPLORE;
	}
	
	/**
	 * Builds a fresh location holding only this point rather than changing the old one, so a query
	 * that already holds the previous maplocation keeps its own point. Marks the accessor ready
	 * for queries.
	 */
	public void setNewCoordinates(Point newpoint, float visibilityradius) {
		this.maplocationpoint = newpoint;
		ExtendedLocation location = new ExtendedLocation();
		location.geoPointLocations = new ArrayList<Point>();
		location.geoPointLocations.add(this.maplocationpoint);
		this.maplocation = location;
		this.visibilityradius = visibilityradius;
		
		this.initialised = true;
	}
	
	/**
	 * Changes only the radius; it does not set initialised.
	 */
	public void setRadius(float visibilityradius) {
		this.visibilityradius = visibilityradius;
	}
	
	@Override
	public void connectToProvider() {
	}

	@Override
	public void disconnect() {
	}

	@Override
	public void deleteElement(WorldAnnotation worldAnnotation) {
	}

	/**
	 * Wraps registration of the current adapter in a RegisterAdapterClosure and hands it to the
	 * aspect, which decides where it runs. Any throwable is passed on unchanged.
	 */
	@Override
	public void registerCachedDataAdapterForCallbacks() {
		try {
			CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> callbackAdapter = adapter;
			JoinPoint jp = Factory.makeJP(ajc$tjp_0, this, null, callbackAdapter);
			AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
			// The array order {this, adapter, jp} must match the indexes read in
			// RegisterAdapterClosure.run.
			background.ensurebackgroundexecution(new RegisterAdapterClosure(new Object[]{this, callbackAdapter, jp}).linkClosureAndJoinPoint(4096));
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	private EMode currentmode;
	
	/**
	 * Clears both in-flight flags, so the next query is dispatched at once even if an earlier one
	 * is still loading; scheduled is left as it is.
	 */
	public void setMode(EMode mode){
		synchronized(lockswitch){
			this.isqueryformore = false;
			this.isqueryrefresh = false;
			this.currentmode = mode;
		}
	}
	
	/**
	 * Pages back in time from the oldest cached item. Returns true when a query was dispatched or
	 * when the mode is OFF, where nothing is sent. Returns false when not ready, when deferred, in
	 * SELECTION mode, or on any exception.
	 */
	@Override
	public boolean queryForMore(String adapterID) {
		try {
			if(this.initialised == false)return false;
			if(userfqnickname==null) return false;
			if(currentmode.equals(EMode.OFF)){
				return true;
			}
			// With no items there is nothing to page from, and getItem(count-1) would fail, so a
			// full reload is done instead.
			if(adapter.getCount()==0){
				return queryForTotalRefresh(adapterID);
			}
			synchronized(lockswitch){
				// Another query is in flight: record this request for onLoadingComplete and report
				// that nothing was sent.
				if(isqueryformore==true||isqueryrefresh==true){
					scheduled = Scheduled.QUERFORMORE;
					return false;
				}
				scheduled = null;
				WorldAnnotationQuery query = null;
				// Re-entering a monitor already held is allowed. Mode mapping: EXPLORE to nearby,
				// MY_PINNED_ZALNERO to pinned, ONLY_MY_ZALNERO to the user's own, SELECTION
				// returns false; any other mode leaves query null, so the next line throws and the
				// catch returns false.
				synchronized(lockswitch){
					if(EMode.EXPLORE.equals(currentmode))
					{
						query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.NearWorldAnnotations);
					}else if(EMode.MY_PINNED_ZALNERO.equals(currentmode))
					{
						query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.PinnedWorldAnnotationsOfUser);
					}else if(EMode.ONLY_MY_ZALNERO.equals(currentmode))
					{
						query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.MyWorldAnnotations);
					}else if(EMode.SELECTION.equals(currentmode))
					{
						return false;
					}
				}
				query.location = maplocation;
				query.radius = visibilityradius;
				query.newerThan = null;
				// Treats the last item as the oldest; for example, a last item dated 1000 ms gives
				// olderThan 1000. A null date throws and ends in false.
				query.olderThan = adapter.getItem(adapter.getCount()-1).date.getTime();
				query.userFqNickname = userfqnickname;
				
				CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> callbackAdapter = adapter;
				JoinPoint jp = Factory.makeJP(ajc$tjp_1, this, null, new Object[]{query, callbackAdapter, adapterID, Conversions.booleanObject(false)});
				AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
				// State layout {this, query, adapter, adapterID, false, jp} matches
				// SearchForMoreClosure.run; false is passed as isrefresh for paging.
				background.ensurebackgroundexecution(new SearchForMoreClosure(new Object[]{this, query, callbackAdapter, adapterID, Conversions.booleanObject(false), jp}).linkClosureAndJoinPoint(4096));
				
				// This flag is what onLoadingComplete clears on the next callback.
				isqueryformore = true;
				if(onLoadingProgressListener!=null&&maplocationpoint!=null){
					onLoadingProgressListener.onLoadingStarted(new GeoPoint(maplocationpoint.getLatitude(), maplocationpoint.getLongitude()), visibilityradius);
				}
				return true;
			}
		}catch(Exception e)
		{
			return false;
		}
		
	}

	/**
	 * Fetches items newer than the first cached item, passing isrefresh as true, and marks a
	 * refresh in flight; its return values follow the same rules as queryForMore.
	 */
	@Override
	public boolean queryForUpdate(String adapterID) {
		try
		{
			if(initialised == false)return false;
			if(userfqnickname==null) return false;
			if(currentmode.equals(EMode.OFF))
			{
				return true;
			}
			if(adapter.getCount()==0)
			{
				return queryForTotalRefresh(adapterID);
			}
			synchronized(lockswitch)
			{
				if(isqueryrefresh==true||isqueryformore==true)
				{
					scheduled = Scheduled.QUERYFORUPDATE;
					return false;
				}
				scheduled = null;
				
				// Treats item 0 as the newest. If its date is null, newerThan is left at whatever
				// the new query holds.
				Date d = adapter.getItem(0).date;
				
				WorldAnnotationQuery query = null;
				synchronized(lockswitch)
				{
					if(EMode.EXPLORE.equals(currentmode))
					{
						query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.NearWorldAnnotations);
					}else if(EMode.MY_PINNED_ZALNERO.equals(currentmode))
					{
						query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.PinnedWorldAnnotationsOfUser);
					}else if(EMode.ONLY_MY_ZALNERO.equals(currentmode))
					{
						query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.MyWorldAnnotations);
					}else if(EMode.SELECTION.equals(currentmode))
					{
						return false;
					}
				}
				query.location = maplocation;
				if(d != null)
				{
					query.newerThan = d.getTime();
				}
				query.olderThan = null;
				query.radius = visibilityradius;
				query.userFqNickname = userfqnickname;
				
				CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> callbackAdapter = adapter;
				JoinPoint jp = Factory.makeJP(ajc$tjp_2, this, null, new Object[]{query, callbackAdapter, adapterID, Conversions.booleanObject(true)});
				AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
				background.ensurebackgroundexecution(new SearchForUpdateClosure(new Object[]{this, query, callbackAdapter, adapterID, Conversions.booleanObject(true), jp}).linkClosureAndJoinPoint(4096));
				
				isqueryrefresh = true;
				if(onLoadingProgressListener!=null && maplocationpoint != null){
					onLoadingProgressListener.onLoadingStarted(new GeoPoint(maplocationpoint.getLatitude(), maplocationpoint.getLongitude()), visibilityradius);
				}
				return true;
			}
		}catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Full reload with neither date bound, reached directly or from the other two query methods
	 * when the adapter is empty. Exceptions are printed and give false.
	 */
	@Override
	public boolean queryForTotalRefresh(String adapterID) {
		try {
			if(initialised == false) return false;
			if(userfqnickname==null) return false;
			if(currentmode.equals(EMode.OFF)){
				return true;
			}
			synchronized(lockswitch){
				if(isqueryrefresh==true||isqueryformore==true){
					scheduled = Scheduled.QUERYFORTOTALREFRESH;
					return false;
				}
				scheduled = null;
				WorldAnnotationQuery query = null;
	
				synchronized(lockswitch){
					if(EMode.EXPLORE.equals(currentmode)){
						query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.NearWorldAnnotations);
					}else if(EMode.MY_PINNED_ZALNERO.equals(currentmode)){
						query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.PinnedWorldAnnotationsOfUser);
					}else if(EMode.ONLY_MY_ZALNERO.equals(currentmode)){
						query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.MyWorldAnnotations);
					}else if(EMode.SELECTION.equals(currentmode)){
						return false;
					}
				}
				query.location = maplocation;
				query.newerThan = null;
				query.radius = visibilityradius;
				query.userFqNickname = userfqnickname;
				query.olderThan = null;
				
				CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> callbackAdapter = adapter;
				JoinPoint jp = Factory.makeJP(ajc$tjp_3, this, null, new Object[]{query, callbackAdapter, adapterID, Conversions.booleanObject(true)});
				AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
				background.ensurebackgroundexecution(new SearchForTotalRefreshClosure(new Object[]{this, query, callbackAdapter, adapterID, Conversions.booleanObject(true), jp}).linkClosureAndJoinPoint(4096));
				
				isqueryrefresh = true;
	
				if(onLoadingProgressListener!=null && maplocationpoint!=null){
					onLoadingProgressListener.onLoadingStarted(new GeoPoint(maplocationpoint.getLatitude(), maplocationpoint.getLongitude()), visibilityradius);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reached from RegisterAdapterClosure.run; hands the adapter to the service for callbacks.
	 */
	static final void registerAdapterImpl(MapWorldAnnotationsContentProviderAccessor mapWorldAnnotationsContentProviderAccessor, ContentProviderCallback adapter, JoinPoint jp){
		WorldAnnotationContentProviderService.registerAdapter(adapter);
	}
	
	/**
	 * Reached from SearchForMoreClosure.run. searchWorldAnnotations declares Exception, which
	 * rethrowUnchecked passes out without wrapping.
	 */
	static final void searchForMoreImpl(MapWorldAnnotationsContentProviderAccessor mapWorldAnnotationsContentProviderAccessor, WorldAnnotationQuery query, ContentProviderCallback adapter, String adapterID, boolean isrefresh, JoinPoint jp){
		try {
			WorldAnnotationContentProviderService.searchWorldAnnotations(query, adapter, adapterID, isrefresh);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}
	
	/**
	 * Reached from SearchForUpdateClosure.run, with the same body as searchForMoreImpl.
	 */
	static final void searchForUpdateImpl(MapWorldAnnotationsContentProviderAccessor mapWorldAnnotationsContentProviderAccessor, WorldAnnotationQuery query, ContentProviderCallback adapter, String adapterID, boolean isrefresh, JoinPoint jp){
		try {
			WorldAnnotationContentProviderService.searchWorldAnnotations(query, adapter, adapterID, isrefresh);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}
	
	/**
	 * Reached from SearchForTotalRefreshClosure.run, with the same body as searchForMoreImpl.
	 */
	static final void searchForTotalRefreshImpl(MapWorldAnnotationsContentProviderAccessor mapWorldAnnotationsContentProviderAccessor, WorldAnnotationQuery query, ContentProviderCallback adapter, String adapterID, boolean isrefresh, JoinPoint jp){
		try {
			WorldAnnotationContentProviderService.searchWorldAnnotations(query, adapter, adapterID, isrefresh);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}
	
	/**
	 * Holds both this object's monitor and lockswitch. Any callback clears the paging flag.
	 */
	@Override
	public synchronized void onLoadingComplete(boolean success, WorldAnnotationContentProviderService.LoadingCompleteState origin, String adapterID, WorldAnnotationQuery taskparam, int resultitems) {
		try {
			synchronized(lockswitch){
				
				if(isqueryrefresh==true){
					// The refresh flag clears only for a Network or Exception origin or more than
					// two items. With another origin, 3 items clear it but 2 leave it set until a
					// later callback.
					if(origin.equals(WorldAnnotationContentProviderService.LoadingCompleteState.Network) || origin.equals(WorldAnnotationContentProviderService.LoadingCompleteState.Exception) || resultitems>2){
						isqueryrefresh = false;
					}
				}
				if(isqueryformore==true){
					isqueryformore = false;
				}
				if(isqueryformore == false&&isqueryrefresh==false){
					if(onLoadingProgressListener!=null){
						onLoadingProgressListener.onLoadingFinished();
					}
					// After a QUERFORMORE replay, scheduled is null, so the final check is false
					// and at most one deferred request is replayed per callback.
					if(scheduled!=null){
						if(Scheduled.QUERFORMORE.equals(scheduled)){
							scheduled = null;
							adapter.queryForMore();
						}else
						if(Scheduled.QUERYFORUPDATE.equals(scheduled)){
							scheduled = null;
							adapter.queryForUpdate();
						}
						if(Scheduled.QUERYFORTOTALREFRESH.equals(scheduled)){
							scheduled = null;
							adapter.queryTotalRefresh();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void receiveLoadEOF(WorldAnnotationContentProviderService.LoadingCompleteState origin) {
		super.receiveLoadEOF(origin);
	}
	
	@Override
	public void onLoadingStarted() {
	}
	
	// Rethrows any throwable without requiring it to be declared.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites, and the erased cast throws the original
		// object; the return type lets callers write throw so the branch visibly ends.
		throw (T) thrown;
	}
	
	/**
	 * Builds the four static parts: one registerAdapter call and three searchWorldAnnotations
	 * calls with the same signature, differing only in their final argument.
	 */
	private static void ajc$preClinit() {
		Factory factory = new Factory("MapWorldAnnotationsContentProviderAccessor.java", MapWorldAnnotationsContentProviderAccessor.class);
		ajc$tjp_0 = factory.makeSJP("method-call", factory.makeMethodSig("40000009", "registerAdapter", "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService", "com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback", "adapter", "", "void"), 101);
		ajc$tjp_1 = factory.makeSJP("method-call", factory.makeMethodSig("40000009", "searchWorldAnnotations", "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService", "com.zalnero.worldannotation.WorldAnnotationQuery:com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback:java.lang.String:boolean", "query:adapter:adapterid:isrefresh", "java.lang.Exception", "void"), 169);
		ajc$tjp_2 = factory.makeSJP("method-call", factory.makeMethodSig("40000009", "searchWorldAnnotations", "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService", "com.zalnero.worldannotation.WorldAnnotationQuery:com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback:java.lang.String:boolean", "query:adapter:adapterid:isrefresh", "java.lang.Exception", "void"), 232);
		ajc$tjp_3 = factory.makeSJP("method-call", factory.makeMethodSig("40000009", "searchWorldAnnotations", "com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService", "com.zalnero.worldannotation.WorldAnnotationQuery:com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback:java.lang.String:boolean", "query:adapter:adapterid:isrefresh", "java.lang.Exception", "void"), 290);
	}
	
}
