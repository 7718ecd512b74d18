/*
 * Base for the sources that feed a CachedDataAdapter. Subclasses supply connecting, the three
 * kinds of query and deletion. The base holds the adapter back-reference and a hasMoreDataToLoad
 * flag that the adapter checks before a total refresh or load-more; an EOF clears the flag and
 * reset restores it.
 */
package com.zalnero.android.dataproviders.generic.adapter;

import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.generaldatatypes.ElementWithGUID;

public abstract class ContentProviderAccessor<T extends ElementWithGUID,Q> {
	
	protected CachedDataAdapter<T, Q> adapter = null;
	protected boolean hasMoreDataToLoad = true;
	
	
	public void setAdapter(CachedDataAdapter<T, Q> adapter) {
		this.adapter = adapter;
	}
	
	public boolean hasMoreDataToLoad()
	{
		return hasMoreDataToLoad;
	}
	
	public void receiveLoadEOF(WorldAnnotationContentProviderService.LoadingCompleteState origin)
	{
		// Only Cached and Network origins end paging; any other origin leaves the flag as it is.
		if (origin.equals(WorldAnnotationContentProviderService.LoadingCompleteState.Cached) || origin.equals(WorldAnnotationContentProviderService.LoadingCompleteState.Network))
			hasMoreDataToLoad=false;
	}
	
	public void reset() {		
		hasMoreDataToLoad=true;
	}	
	
	public abstract void registerCachedDataAdapterForCallbacks(); 
	
	/**
	 * The boolean returned by the query methods becomes the adapter's isLoading. True means a
	 * request is still outstanding and a completion or EOF callback will clear it.
	 */
	public abstract boolean queryForUpdate(String id);
	
	public abstract boolean queryForTotalRefresh(String id);
	
	public abstract boolean queryForMore(String id);	
	
	public abstract void deleteElement(T element);
	
	public abstract void connectToProvider();
	
	public abstract void disconnect();
	
}
