/*
 * Callbacks an accessor uses to hand results to its adapter: adding data, reporting completion and
 * end of data, removing by guid, and finding items by cache properties. Results carry the adapter
 * id so a receiver can ignore data meant for another adapter.
 */
package com.zalnero.android.dataproviders.generic.adapter;

import com.zalnero.android.dataproviders.worldannotation.contentprovider.WorldAnnotationContentProviderService;
import com.zalnero.generaldatatypes.CacheInfo;

import java.util.List;

public interface ContentProviderCallback<T,QUERY> {

	public void addData(List<T> newannotations, String adapterid, QUERY query);	
	public void onloadingcomplete(boolean success, WorldAnnotationContentProviderService.LoadingCompleteState origin, String adapterid, QUERY query, int resultitems);
	public void onEOF(WorldAnnotationContentProviderService.LoadingCompleteState origin, String adapterid, QUERY query);	
	public T getFirstElementByCacheProperty(CacheInfo cacheprops);	
	public T getLastElementByCacheProperty(CacheInfo cacheprops);	
	public String getId();	
	public void remove(String guid);
}
