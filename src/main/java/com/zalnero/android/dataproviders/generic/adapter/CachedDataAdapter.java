/*
 * Keeps a list adapter filled from a ContentProviderAccessor. Each constructor registers the
 * adapter with its accessor, then connects and asks for a total refresh on the application
 * executor. The update, total-refresh and load-more requests share one isLoading flag, guarded by
 * lock, so only one request is outstanding at a time. Results come back through the callback
 * methods, which drop data tagged with another adapter id. Items are added on the main thread.
 * Completion and EOF clear the flag, and reset clears the list before refreshing again.
 */
package com.zalnero.android.dataproviders.generic.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalnero.android.MainApplication;
import com.zalnero.android.customisations.views.pushswipelistview.InvalidateableElementListAdapter;
import com.zalnero.android.customisations.views.pushswipelistview.ListItemRenderer;
import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.generaldatatypes.CacheInfo;
import com.zalnero.generaldatatypes.ElementWithGUID;

import java.util.List;

public class CachedDataAdapter<T extends ElementWithGUID,QUERY> extends InvalidateableElementListAdapter<T> implements ContentProviderCallback<T,QUERY> {

	/**
	 * Bound to the main looper, so posted list changes and flag resets run on the UI thread
	 * whatever thread the callback arrived on.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	
	private ContentProviderAccessor<T, QUERY> dataProvider;
	private String id;
	
	/**
	 * Read and written under lock. It is cleared by onloadingcomplete, onEOF and reset, or at once
	 * when the accessor reports that no request is pending.
	 */
	protected boolean isLoading;
	
	private DataLoadProgressObserver<QUERY> dataLoadProgress;
	
	public CachedDataAdapter(Context context,
			ListItemRenderer<T> renderer, ContentProviderAccessor<T, QUERY> contentProviderAccessor, String id) {
		
		super(context, renderer);
		this.id=id;
		this.dataProvider = contentProviderAccessor;
		// The accessor is registered before the background task starts, so callbacks from the
		// first query can reach this adapter.
		contentProviderAccessor.setAdapter(this);
		// The id is read when the task runs, not when it is scheduled, so a setId call made before
		// the task starts changes which id the first refresh uses.
		MainApplication.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				dataProvider.connectToProvider();
				dataProvider.queryForTotalRefresh(CachedDataAdapter.this.id);
			}
		});	
		
	}

	public CachedDataAdapter(Context context,
			List<T> comments, ListItemRenderer<T> renderer, ContentProviderAccessor<T, QUERY> contentProviderAccessor, String id) {
		super(context, comments, renderer);
		this.id=id;
		this.dataProvider = contentProviderAccessor;
		contentProviderAccessor.setAdapter(this);
		MainApplication.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				dataProvider.connectToProvider();
				dataProvider.queryForTotalRefresh(CachedDataAdapter.this.id);
			}
		});	

	}
	
	/**
	 * Scans forward from index 0 and returns the first item whose cacheInfo equals the argument.
	 * Null items and items with no cacheInfo are skipped, and the result is null when the list is
	 * empty or nothing matches.
	 */
	public T getFirstElementByCacheProperty(CacheInfo cacheprops)
	{
		if (getCount()==0) return null;		
		for (int i = 0; i < this.getCount(); i++) {
			T item = this.getItem(i);
			if (item!=null && item.cacheInfo!=null && item.cacheInfo.equals(cacheprops))
				return item;
		}
		return null;
	}
	
	/**
	 * This is the same match as the forward scan, but it walks from the last index down, so it
	 * yields the latest matching item.
	 */
	public T getLastElementByCacheProperty(CacheInfo cacheprops)
	{
		if (getCount()==0) return null;		
		for (int i = getCount()-1; i >= 0; i--) {
			T item = getItem(i);
			if (item!=null && item.cacheInfo!=null && item.cacheInfo.equals(cacheprops))
				return item;
		}
		return null;
	}
	
	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The swap runs later on the executor, under lock. The old accessor is disconnected before the
	 * new one connects. Requests made before the task runs still go to the old accessor.
	 */
	public void switchBaseContentProviderAccessor(final ContentProviderAccessor<T,QUERY> contentProviderAccessor)
	{
		MainApplication.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				synchronized (lock) {
					dataProvider.disconnect();
					dataProvider=contentProviderAccessor;
					dataProvider.connectToProvider();
					dataProvider.setAdapter(CachedDataAdapter.this);
				}
			}
		});
	}
	
	public void setDataLoadProgress(
			DataLoadProgressObserver<QUERY> dataLoadProgress) {
		this.dataLoadProgress = dataLoadProgress;
	}

	/**
	 * The item leaves the local list first, then the accessor is asked to delete it at the source.
	 */
	public void delete(T item)
	{
		super.remove(item);
		dataProvider.deleteElement(item);
	}
	
	@Override
	public void remove(String guid) {
		super.remove(super.getItemByGuid(guid));
	}	
	
	
	/**
	 * Guards isLoading and the dataProvider swap.
	 */
	Object lock = new Object();
	
	public boolean isLoading()
	{
		return isLoading;
	}
	
	@Override
	public void queryForUpdate() {
		// performance improvement. In case the Adapter got already cleared, we better just do a total refresh.
		synchronized (lock) {
			// On an empty list a total refresh goes out first. If that sets isLoading to true, the
			// check below skips the update.
			if (this.getCount()==0)
				queryTotalRefresh();
			
			if (isLoading==false) {
				isLoading=true;
				boolean isLoadingtmp=false;
				if (dataProvider!=null )
				{
					isLoadingtmp = dataProvider.queryForUpdate(id);
				}
				// The flag stays true only if the accessor reports a pending request. With a false
				// result, or no accessor, it drops back to false at once.
				isLoading=isLoadingtmp;	
			}
			else
			{
				
			}
		}
	}

	@Override
	public void queryTotalRefresh() {
		
		synchronized (lock) {
			if (isLoading==false) {
				isLoading=true;
				boolean isLoadingtmp=false;				
				// When the accessor says no more data is available, nothing is requested and
				// isLoading returns to false.
				if (dataProvider!=null && dataProvider.hasMoreDataToLoad())
				{
					isLoadingtmp =dataProvider.queryForTotalRefresh(id);
				}
				isLoading=isLoadingtmp;
			}
			else
			{
				
			}			
		}
		
	}

	@Override
	public void queryForMore() {
		synchronized (lock) {
			
			// performance improvement. In case the Adapter got already cleared, we better just do a total refresh.
			if (this.getCount()==0)
				queryTotalRefresh();
			
			if (isLoading==false) {
				isLoading=true;
				boolean isLoadingtmp=false;
				if (dataProvider!=null && dataProvider.hasMoreDataToLoad())
				{
					isLoadingtmp = dataProvider.queryForMore(id);	
				}
				isLoading=isLoadingtmp;
			}
			else
			{
				
			}			
		}		
	}

	public void onNoMoreDataToLoad(boolean success, WorldAnnotationContentProviderService.LoadingCompleteState origin,
			String adapterID, QUERY query) {
		
	}
	
	@Override
	public void onloadingcomplete(boolean success,
			final WorldAnnotationContentProviderService.LoadingCompleteState origin, String adapterID, QUERY query, int resultitems) {
		
		// The flag is cleared later on the main thread, but the observer below is notified right
		// away on the calling thread. The observer may therefore run while isLoading is still
		// true.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					synchronized (lock)
					{
						isLoading=false;			
					}						
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});	
		if (dataLoadProgress!=null)
			dataLoadProgress.onLoadingComplete(success, origin, adapterID, query, resultitems);
	}

	@Override
	public void onEOF(WorldAnnotationContentProviderService.LoadingCompleteState origin, String adapterID, QUERY query) {
		
		// The flag is cleared even when the EOF belongs to another adapter. Only the accessor
		// notification below depends on the id.
		synchronized (lock) {
			isLoading=false;
			// ignore EOF notifications meant for another adapter
			if (!id.equals(adapterID))
				return;
		}
		
		if (dataProvider!=null)
			dataProvider.receiveLoadEOF(origin);
	}
	
	
	public void reset()
	{
		synchronized (lock) {
			// Resetting the accessor sets hasMoreDataToLoad back to true, and clearing the flag
			// lets the guard pass, so the refresh below is not skipped.
			dataProvider.reset();
			isLoading=false;
			clear();
			queryTotalRefresh();
		}
		
	}
	
	public void reset(String newid)
	{
		synchronized (lock) {
			// The new id is set before the refresh, so late results tagged with the old id are
			// rejected by addData.
			id=newid;
			dataProvider.reset();
			isLoading=false;
			clear();
			queryTotalRefresh();
		}
		
	}

	@Override
	public void addData(final List<T> newannotations, String adapterID, QUERY query) {
		
		// verify adapterid
		if (!this.id.equals(adapterID))
			return;
		
		if (newannotations!=null)
		{
			
						
			// When called off the main thread the items are posted to it; on the main thread they
			// are added directly.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						CachedDataAdapter.super.addToRightPosition(newannotations, true);
					}
				});
			}else
			{
				CachedDataAdapter.super.addToRightPosition(newannotations, true);
			}
			
			
		}
		
	}

	public void updateElementsIfExist(final List<T> elements)
	{
		
		// The update is always posted, even when called on the main thread, so it runs after work
		// already queued there.
		mHandler.post(new Runnable() {
			
			@Override
		    public void run() {
				
				for (T elem : elements) {
					CachedDataAdapter.super.addToRightPosition(elem, false);
				}
			}
		});
	}

	
}
