/*
 * Loads one user's pinned world annotations into a cached data adapter in three ways: older than
 * the adapter's last item, newer than its first item, or with no date bounds. Each query method
 * builds a WorldAnnotationQuery, then packs the service call, its arguments and a join point into
 * a closure and hands it to the ensurebackgroundexecution aspect instead of calling the service
 * directly. Two flags block overlapping loads: a query method sets one after dispatch, and
 * onLoadingComplete clears them under the shared querylock. setFquser must supply a non-empty user
 * first, and the UserProfileView header and footer indicators follow the flags.
 */
package com.zalnero.android.views.profiles;

import com.zalnero.android.dataproviders.generic.adapter.CachedDataAdapter;
import com.zalnero.android.dataproviders.generic.adapter.ContentProviderAccessor;
import com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback;
import com.zalnero.android.dataproviders.generic.adapter.DataLoadProgressObserver;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.AEnsureWorldAnnotationContentProviderBackground;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationQuery;

import java.util.Date;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * Connects to the WorldAnnotationContentProvider
 *
 */
public class ForeignWorldAnnotationsContentProviderAccessor extends ContentProviderAccessor<WorldAnnotation, WorldAnnotationQuery>
				implements DataLoadProgressObserver<WorldAnnotationQuery> {				
				
	// Join point descriptions for the calls that are routed through the background execution aspect
	private static JoinPoint.StaticPart registerAdapterJoinPoint = null;
	private static JoinPoint.StaticPart searchForMoreJoinPoint = null;
	private static JoinPoint.StaticPart searchForUpdateJoinPoint = null;
	private static JoinPoint.StaticPart searchForTotalRefreshJoinPoint = null;

	/**
	 * Set once a load-more query is dispatched; cleared by onLoadingComplete or setFquser. While
	 * either flag is set, all three query methods return false.
	 */
	private boolean isqueryformore = false;
	/**
	 * Set by update and total-refresh queries; onLoadingComplete clears it only for a Network or
	 * Exception origin, so a completion from any other origin keeps later queries blocked.
	 */
	private boolean isqueryrefresh = false;
	/**
	 * Fully qualified nickname whose entries are loaded; null or empty makes every query method
	 * return false before building a query.
	 */
	private String user = "";			
	private UserProfileView userProfileView;
	
	/**
	 * Monitor held while a query is dispatched and its flag set, and while onLoadingComplete
	 * resets the flags; a completion on another thread waits for it.
	 */
	Object querylock = new Object();
	private Object initialloadlock = new Object();
	
	static {
		// The join point descriptions must exist before any instance dispatches, because every
		// closure's join point is built from them.
		initJoinPoints();
	}

	/**
	 * Builds one static join point description per wrapped service call; the three search
	 * descriptions share the same searchWorldAnnotations signature and differ only in the trailing
	 * number given to makeSJP.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("ForeignWorldAnnotationsContentProviderAccessor.java",
				ForeignWorldAnnotationsContentProviderAccessor.class);
		registerAdapterJoinPoint = factory.makeSJP("method-call",
				factory.makeMethodSig("40000009", "registerAdapter",
				"com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService",
				"com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback", "adapter", "", "void"), 33);
		searchForMoreJoinPoint = factory.makeSJP("method-call",
				factory.makeMethodSig("40000009", "searchWorldAnnotations",
				"com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService",
				"com.zalnero.worldannotation.WorldAnnotationQuery:com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback:java.lang.String:boolean",
				"query:adapter:adapterid:isrefresh", "java.lang.Exception", "void"), 68);
		searchForUpdateJoinPoint = factory.makeSJP("method-call",
				factory.makeMethodSig("40000009", "searchWorldAnnotations",
				"com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService",
				"com.zalnero.worldannotation.WorldAnnotationQuery:com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback:java.lang.String:boolean",
				"query:adapter:adapterid:isrefresh", "java.lang.Exception", "void"), 105);
		searchForTotalRefreshJoinPoint = factory.makeSJP("method-call",
				factory.makeMethodSig("40000009", "searchWorldAnnotations",
				"com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService",
				"com.zalnero.worldannotation.WorldAnnotationQuery:com.zalnero.android.dataproviders.generic.adapter.ContentProviderCallback:java.lang.String:boolean",
				"query:adapter:adapterid:isrefresh", "java.lang.Exception", "void"), 137);
	}

	/**
	 * The view receives every header and footer indicator change, including those from completion
	 * callbacks, so it must be non-null.
	 */
	public ForeignWorldAnnotationsContentProviderAccessor(UserProfileView userProfileView) {
		this.userProfileView = userProfileView;
	}	
	
	
	/**
	 * Nothing to open here; the service is reached through static calls on
	 * WorldAnnotationContentProviderService.
	 */
	@Override
	public void connectToProvider() {
	}
	
	/**
	 * Call target of RegisterAdapterClosure; the accessor and join point parameters go unused and
	 * exist only to match the closure's state array.
	 */
	static final void registerAdapterBody(ForeignWorldAnnotationsContentProviderAccessor accessor,
			ContentProviderCallback callback, JoinPoint point) {
		WorldAnnotationContentProviderService.registerAdapter(callback);
	}

	@Override
	public void registerCachedDataAdapterForCallbacks() {
		try {
			CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> callback = adapter;
			// The join point records this accessor as caller, no target, and the adapter as the
			// single argument.
			JoinPoint point = Factory.makeJP(registerAdapterJoinPoint, this, null, callback);
			AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
			// Order must match the casts in RegisterAdapterClosure.run.
			Object[] state = {this, callback, point};
			background.ensurebackgroundexecution(new ForeignWorldAnnotationsContentProviderAccessor$RegisterAdapterClosure(state)
					.linkClosureAndJoinPoint(4096));
		}
		catch (Throwable t) {
			// Any throwable, checked ones included, propagates unchanged rather than wrapped.
			throw rethrow(t);
		}
	}
	
	/**
	 * Switching user clears both flags, so a load still pending for the previous user does not
	 * block queries for the new one.
	 */
	public void setFquser(String fquser) {
		user = fquser;
		isqueryrefresh = false;
		isqueryformore = false;
	}
	
	/**
	 * Queries the ContentProviderService for more Entries which are providided to the adapter
	 */
	
	@Override
	public boolean queryForMore(String adapterid) {		
								
		
			try {
				if (user ==null || user.equals("")) {
					return false;
				}
				
				// An empty adapter has no last item to page back from, so the first page comes
				// from a total refresh, which applies its own user and flag checks.
				if (adapter.getCount() == 0) {
					//wenn noch keine Daten geladen sind pr√ºft er vorher die neusten rein
					return queryForTotalRefresh(adapterid);
				}
			
				if (isqueryrefresh || isqueryformore) {
					//zweiten query nur starten wenn alter beende ist
					return false;
				}			
				

				WorldAnnotationQuery query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.PinnedWorldAnnotationsOfUser);
				query.location = null;

				query.newerThan = null;		
				// Pages backwards from the adapter's last item: a last item dated t ms gives
				// olderThan = t with no lower bound. A null date there throws, which the catch
				// turns into false.
				query.olderThan = adapter.getItem(adapter.getCount()-1).date.getTime();	
				query.userFqNickname = user;
				
				synchronized (querylock) {
					CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> callback = adapter;
					JoinPoint point = Factory.makeJP(searchForMoreJoinPoint, this, null,
							new Object[]{query, callback, adapterid, Conversions.booleanObject(false)});
					AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
					// false marks this load as a non-refresh in both the join point arguments and
					// the closure state.
					Object[] state = {this, query, callback, adapterid, Conversions.booleanObject(false), point};
					background.ensurebackgroundexecution(new ForeignWorldAnnotationsContentProviderAccessor$SearchForMoreClosure(state)
							.linkClosureAndJoinPoint(4096));
					// Set after the hand-off but still under querylock, so a completion arriving
					// on another thread cannot clear it before it is set.
					isqueryformore = true;		
					
					userProfileView.showOrHideFooterRefreshIndicators(true);
					return true;
				}
			}
			catch (Exception e) {
				// Every exception is reported to the caller as false, not rethrown.
				return false;
			}			
	}

	/**
	 * Call target of SearchForMoreClosure; forwards to the service, whose checked exceptions
	 * escape unwrapped through rethrow.
	 */
	static final void searchForMoreBody(ForeignWorldAnnotationsContentProviderAccessor accessor,
			WorldAnnotationQuery query, ContentProviderCallback callback, String adapterid, boolean isrefresh, JoinPoint point) {
		try {
			WorldAnnotationContentProviderService.searchWorldAnnotations(query, callback, adapterid, isrefresh);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	@Override
	public boolean queryForUpdate(String adapterid) {


			try {
				if (user ==null || user.equals("")) {
					return false;
				}
				
				if (adapter.getCount() == 0) {
					//wenn noch keine Daten geladen sind
					return queryForTotalRefresh(adapterid);
				}

				if (isqueryrefresh || isqueryformore) {
					return false;
				}			
			
				// The first item bounds the update: a date of t ms gives newerThan = t. A null
				// date leaves newerThan as the new query was constructed.
				Date d = adapter.getItem(0).date;
				WorldAnnotationQuery query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.PinnedWorldAnnotationsOfUser);
				query.location = null;
				if (d !=null) {
					query.newerThan = d.getTime();
				}					
				query.olderThan = null;
				query.userFqNickname = user;
				synchronized (querylock) {									
					CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> callback = adapter;
					JoinPoint point = Factory.makeJP(searchForUpdateJoinPoint, this, null,
							new Object[]{query, callback, adapterid, Conversions.booleanObject(true)});
					AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
					Object[] state = {this, query, callback, adapterid, Conversions.booleanObject(true), point};
					background.ensurebackgroundexecution(new ForeignWorldAnnotationsContentProviderAccessor$SearchForUpdateClosure(state)
							.linkClosureAndJoinPoint(4096));
					// Unlike queryForMore, this sets the refresh flag and shows both indicators,
					// because onLoadingComplete treats refreshes separately.
					isqueryrefresh = true;	
					userProfileView.showOrHideHeaderRefreshIndicator(true);
					userProfileView.showOrHideFooterRefreshIndicators(true);
					return true;
				}					
			}
			catch (Exception e) {
				return false;
			}			

	}

	/**
	 * Call target of SearchForUpdateClosure; forwards to the service with the refresh flag that
	 * queryForUpdate set to true.
	 */
	static final void searchForUpdateBody(ForeignWorldAnnotationsContentProviderAccessor accessor,
			WorldAnnotationQuery query, ContentProviderCallback callback, String adapterid, boolean isrefresh, JoinPoint point) {
		try {
			WorldAnnotationContentProviderService.searchWorldAnnotations(query, callback, adapterid, isrefresh);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}


	/**
	 * Requests all pinned entries of the user with no date bounds; queryForMore and queryForUpdate
	 * also end up here when the adapter is empty.
	 */
	@Override
	public boolean queryForTotalRefresh(String adapterid) {


		try {
			if (user ==null || user.equals("")) {
				return false;
			}
		
			if (isqueryrefresh || isqueryformore) {
				return false;
			}						

			WorldAnnotationQuery query = new WorldAnnotationQuery(WorldAnnotationQuery.ApiMethod.PinnedWorldAnnotationsOfUser);
			query.location = null;			
			query.newerThan = null;					
			query.olderThan = null;
			query.userFqNickname = user;

			synchronized (querylock) {				
				CachedDataAdapter<WorldAnnotation, WorldAnnotationQuery> callback = adapter;
				JoinPoint point = Factory.makeJP(searchForTotalRefreshJoinPoint, this, null,
						new Object[]{query, callback, adapterid, Conversions.booleanObject(true)});
				AEnsureWorldAnnotationContentProviderBackground background = AEnsureWorldAnnotationContentProviderBackground.aspectOf();
				Object[] state = {this, query, callback, adapterid, Conversions.booleanObject(true), point};
				background.ensurebackgroundexecution(new ForeignWorldAnnotationsContentProviderAccessor$SearchForTotalRefreshClosure(state)
						.linkClosureAndJoinPoint(4096));
				isqueryrefresh = true;	
				userProfileView.showOrHideFooterRefreshIndicators(true);	
				userProfileView.showOrHideHeaderRefreshIndicator(true);
			}						
			return true;				
		}
		catch (Exception e) {
			return false;
		}			
	}

	/**
	 * Call target of SearchForTotalRefreshClosure; forwards to the service and rethrows any
	 * throwable unchanged.
	 */
	static final void searchForTotalRefreshBody(ForeignWorldAnnotationsContentProviderAccessor accessor,
			WorldAnnotationQuery query, ContentProviderCallback callback, String adapterid, boolean isrefresh, JoinPoint point) {
		try {
			WorldAnnotationContentProviderService.searchWorldAnnotations(query, callback, adapterid, isrefresh);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}


	/**
	 * Deleting is not supported here; the call does nothing.
	 */
	@Override
	public void deleteElement(WorldAnnotation element) {
	}

	@Override
	public void disconnect() {			
	}


	@Override
	public void onLoadingStarted() {
	}


	/**
	 * Runs under querylock. A pending refresh ends only on a Network or Exception origin, so any
	 * other origin leaves the header indicator shown and queries blocked; with no refresh pending,
	 * the header indicator is simply hidden. The load-more flag and footer indicators are cleared
	 * on every completion, whatever the success, adapter id or result count.
	 */
	@Override
	public void onLoadingComplete(boolean success, WorldAnnotationContentProviderService.LoadingCompleteState origin, String adapterID, WorldAnnotationQuery originQuery, int resultitems) {
		synchronized (querylock) {		
			if (isqueryrefresh == true) {
				if (origin.equals(WorldAnnotationContentProviderService.LoadingCompleteState.Network) || origin.equals(WorldAnnotationContentProviderService.LoadingCompleteState.Exception)) {
					isqueryrefresh = false;
					userProfileView.showOrHideHeaderRefreshIndicator(false);
				}				
			}
			else {
				userProfileView.showOrHideHeaderRefreshIndicator(false);
			}
			
			isqueryformore = false;
			userProfileView.showOrHideFooterRefreshIndicators(false);		
		}			
	}

	@Override
	public void receiveLoadEOF(WorldAnnotationContentProviderService.LoadingCompleteState origin) {
		// Keeps the base class handling, then hides the footer indicators.
		super.receiveLoadEOF(origin);
		userProfileView.showOrHideFooterRefreshIndicators(false);
	}

	// Rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
