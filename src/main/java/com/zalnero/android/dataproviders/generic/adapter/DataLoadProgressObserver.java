/*
 * Listener for load progress. CachedDataAdapter forwards each completion it receives to
 * onLoadingComplete, with the same arguments.
 */
package com.zalnero.android.dataproviders.generic.adapter;

import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;

public interface DataLoadProgressObserver<T> {
	
	public void onLoadingStarted();
	
	public void onLoadingComplete(boolean success, WorldAnnotationContentProviderService.LoadingCompleteState origin, String adapterid, T query, 
			int resultitems);

}
