/*
 * Backs a list of nearby places, showing for each row its name, distance, an HTML description and
 * up to two link buttons that open a URI. originalData holds everything supplied, while
 * filteredData holds what the rows show and is replaced by ItemFilter after it narrows
 * originalData by application scope and tag name. updateData and updateFilter re-run the filter
 * with the last tag constraint or the show-all sentinel, so the visible list follows new data.
 * updateData, clear and the filter's copy step synchronize on the adapter, so the copy does not
 * interleave with a refill.
 */
package com.zalnero.android.placeandlocation.physicalweb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.placeandlocation.RevealPlaceAndLocationService;
import com.zalnero.android.placeandlocation.openstreetmaps.OSMTranslationAndFormattingUtil;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.placeandlocation.place.Action;
import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.ArrayList;
import java.util.List;

public class SearchableAdapter extends BaseAdapter implements Filterable {

	/**
	 * Sentinel constraint meaning no tag filter: it keeps every in-scope entity, tagged or not,
	 * and resets currentfilter to null.
	 */
	public static String defaultNoneTag="show_all_entities";
	private LayoutInflater mInflater;
	private List<PlaceEntity> originalData = null;
	private List<PlaceEntity> filteredData = null;
	private ItemFilter mFilter = new ItemFilter();
	/**
	 * Last tag constraint other than the sentinel, written by the filter; null means show all.
	 */
	private String currentfilter=null;

	/**
	 * Both fields start as the caller's list; originalData is never reassigned, so updateData and
	 * clear keep mutating the caller's list.
	 */
	public SearchableAdapter(Context context, List<PlaceEntity> data) {
		this.filteredData = data;
		this.originalData = data;
		mInflater = LayoutInflater.from(context);
	}
	
	/**
	 * While both fields still alias one list, the second clear and addAll undo the first, leaving
	 * newData once. The immediate notify shows unfiltered rows until the asynchronous filter
	 * result arrives.
	 */
	public synchronized void updateData(List<PlaceEntity> newData){
		filteredData.clear();
		filteredData.addAll(newData);
		originalData.clear();
		originalData.addAll(newData);
		notifyDataSetChanged();
		if(currentfilter!=null){
			getFilter().filter(currentfilter);
		}
		else{
			getFilter().filter(defaultNoneTag);
		}
	}
	/**
	 * currentfilter is kept, so the next updateData reapplies the last tag.
	 */
	public synchronized void clear()
	{
		filteredData.clear();
		originalData.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Re-applies the filter without touching the data, for when something the filter reads outside
	 * the adapter, such as the application scopes, has changed.
	 */
	public void updateFilter(){
		if(currentfilter!=null){
			getFilter().filter(currentfilter);
		}
		else{
			//not selected
			getFilter().filter(defaultNoneTag);
		}
	}

	@Override
	public int getCount() {
		return filteredData.size();
	}
	@Override
	public Object getItem(int position) {
		return filteredData.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across filtering.
		return position;
	}
	/**
	 * Reads the URI that getView stored in the view's tag; a null or empty tag does nothing.
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
	 * context, not an activity.
	 */
	private View.OnClickListener action2clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view.getTag()!=null && !view.getTag().equals("")){
				String link = (String) view.getTag();
		        Uri uri = Uri.parse(link);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MainApplication.getAppContext().startActivity(intent);
			}
		}
	};
	/**
	 * Same as the second-action listener, but whitespace is trimmed from the URL before parsing.
	 */
	private View.OnClickListener openpageclicklistener  = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if((view.getTag()!=null && !view.getTag().equals(""))){
				String urlstring = (String) view.getTag();
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(urlstring.trim()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MainApplication.getAppContext().startActivity(intent);
			}
		}
	};
	

	/**
	 * Caches one row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView text;
		TextView action1;
		
		public View action1icon;
		TextView description;
		View divider;
		View iconaction2;
		TextView action2;
		TextView distance;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Listeners are attached once per inflated row and read the tag at click time, so each
		// bind only has to reset the tags.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.nearwebpageslistview, null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.label);
			holder.action2 = (TextView) convertView.findViewById(R.id.action2text);
			holder.action2.setOnClickListener(action2clicklistener);
			holder.description = (TextView) convertView
					.findViewById(R.id.description);
			holder.divider=convertView.findViewById(R.id.divider1);
			holder.iconaction2 = convertView
					.findViewById(R.id.iconaction2);
			holder.action1 = (TextView) convertView
					.findViewById(R.id.action1textview);
			holder.action1icon = convertView
					.findViewById(R.id.iconaction1);
			holder.action1.setOnClickListener(openpageclicklistener);
			holder.distance=(TextView)convertView
					.findViewById(R.id.distance);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		try{
			final PlaceEntity currententity = filteredData.get(position);
			holder.text.setText(currententity.name);
			
			
			// 10 is shown when the location lookup throws; otherwise the distance is truncated, so
			// 37.8 becomes "37m".
			int distance=10;
			try{
				distance=(int)currententity.locationAggregate.shortestDistanceBasedOngeoPoints(RevealPlaceAndLocationService.getorRequestBestLastLocation().location.currentlocation);
			}catch(Exception e){}
			holder.distance.setText(distance+"m");
			String description ="";
			boolean haspreview=false;
			if (currententity.description != null	&& !currententity.description.equals("")) {
				description = currententity.description;
			}
			if (currententity.hasPreviewAction()) {
				if(ActionPreviewRetriever.getPreview(currententity)!=null){
					// Builds operator names, the charging station label, "street,  city", and one
					// access line per access tag, then the preview, two breaks, one vehicle type
					// line per tag, and the connector types, e.g. "label: A, B".
					if(currententity.placePrimaryFeature!=null&&(currententity.placePrimaryFeature).toLowerCase().equals("amenity/charging_station")){
						String echargingdescription="";
						for(Tag atag:currententity.tags){
							if(atag.type.contains("echarging_chargePointOperatorName")){
								String translated=OSMTranslationAndFormattingUtil.getStringResourceByName(atag.name);
								echargingdescription+=translated+" ";
							}
						}
						echargingdescription+=OSMTranslationAndFormattingUtil.getStringResourceByName("charging_station")+" ";
						echargingdescription+=currententity.address.street+",  "+currententity.address.city;
						for(Tag atag:currententity.tags){
							if(atag.type.contains("echarging_access")){
								String translated=OSMTranslationAndFormattingUtil.getStringResourceByName(atag.name);
								echargingdescription+="<br />"+translated;
							}
						}
						String echargingpreviewdescription="";
						
						for(Tag atag:currententity.tags){
							if(atag.type.contains("echarging_vehicleTypeKey")){
								String translated=OSMTranslationAndFormattingUtil.getStringResourceByName(atag.name);
								echargingpreviewdescription+=OSMTranslationAndFormattingUtil.getStringResourceByName("vehicle_type")+": "+translated+"<br />";
					
							}
							if(atag.type.contains("echarging_connectorType")){
								// Later connector types are added comma-separated only when the
								// built text already contains the connector type label.
								if(!echargingpreviewdescription.contains(OSMTranslationAndFormattingUtil.getStringResourceByName("connector_type")+": ")){
								String translated=OSMTranslationAndFormattingUtil.getStringResourceByName(atag.name);
								echargingpreviewdescription+=OSMTranslationAndFormattingUtil.getStringResourceByName("connector_type")+": "+translated;
								}
								else{
									String translated=OSMTranslationAndFormattingUtil.getStringResourceByName(atag.name);
									echargingpreviewdescription+=", "+translated;
								}
							}
						}
						description=echargingdescription+ActionPreviewRetriever.getPreview(currententity)+"<br /><br />"+echargingpreviewdescription;
					}
					else 
						description = ActionPreviewRetriever.getPreview(currententity);
					haspreview=true;
				}
			} 
				
			// Html.fromHtml turns the br markers into line breaks; an empty description hides the
			// view.
			if(!description.equals("")){
				holder.description.setVisibility(View.VISIBLE);
				holder.description.setText(Html.fromHtml(description));
			}
			else{
				holder.description.setVisibility(View.GONE);
			}
			
			// with a preview the first action is the preview itself, so the buttons use the following ones
			Action action1 = null;
			Action action2 = null;
			// With a preview and actions [preview, web, phone], action1 is web and action2 is
			// phone; with fewer actions the later ones stay null.
			if (haspreview) {
				if (currententity.actions.size() > 1) {
					action1 = currententity.actions.get(1);
					if (currententity.actions.size() > 2) {
						action2=currententity.actions.get(2);
					}
				}
			}
             else{
            	 if (currententity.actions.size() > 0) {
            		 action1 = currententity.actions.get(0);
            		 if (currententity.actions.size() > 1) {
            			 action2=currententity.actions.get(1);
            		 }
            	 }
             }
	    	
	    	int i=0;
	    	
		    String actionuri = null;
			if (action1 != null) {
				if(i==0){
		    	actionuri = action1.actionURI;
				}
		    	// Only a null actionURI falls back; an empty one hides the button.
		    	if (actionuri == null) {
		    		actionuri = action1.fallbackURL;
		    	}
			}
	    	if (actionuri != null&&!actionuri.equals("") ) {
	    		holder.action1.setVisibility(View.VISIBLE);
	    		holder.action1.setText(action1.label);
	    		holder.action1.setTag(actionuri);
	    		holder.action1icon.setVisibility(View.VISIBLE);
	    	} else {
	    		// The tag is cleared so a recycled row does not open the previous entity's link.
	    		holder.action1.setVisibility(View.GONE);
	    		holder.action1icon.setVisibility(View.GONE);
	    		holder.action1.setTag(null);
	    	}	    
	    	String actionuri2=null;
	    	if(action2!=null){
	    		actionuri2= action2.actionURI;
	    	    if (actionuri2 == null) {
	    	    		actionuri2 = action2.fallbackURL;
	    	    }
	    	}
	    	// Set even when null, so a recycled row drops its old link; the listener ignores null.
	    	holder.action2.setTag(actionuri2);
	    	 if (actionuri2 != null) {
	    		 holder.action2.setText(action2.label);
	    		 holder.divider.setVisibility(View.VISIBLE);
	    		 holder.action2.setVisibility(View.VISIBLE);
	    		 holder.iconaction2.setVisibility(View.VISIBLE);
	    	 }
	    	 else{
	    		 // INVISIBLE keeps the second action's space, unlike the first action's GONE.
	    		 holder.divider.setVisibility(View.INVISIBLE);
	    		 holder.action2.setVisibility(View.INVISIBLE);
	    		 holder.iconaction2.setVisibility(View.INVISIBLE);
	    	 }
		}catch(Exception e){
			// Any failure while binding clears both links so clicks do nothing, though text from
			// an earlier binding may remain.
			holder.action1.setTag(null);
			holder.action2.setTag(null);

		}
		
		return convertView;
	}
	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	private class ItemFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String filterString = constraint.toString().toLowerCase();
			FilterResults results = new FilterResults();
			final List<PlaceEntity> list;
			// Copied under the adapter lock so updateData or clear cannot change the list
			// mid-iteration.
			synchronized (SearchableAdapter.this) {
				list = new ArrayList<PlaceEntity>(originalData);
			}
			int count = list.size();
			final ArrayList<PlaceEntity> nlist = new ArrayList<PlaceEntity>(count);
			for (int i = 0; i < count; i++) {
				// Entities outside the activity's application scopes are dropped even for the
				// sentinel.
				if (NearWebpagesActivity.getApplicationScopes().contains(list.get(i).applicationScope)) {
					if (list.get(i).tags!=null&&list.get(i).tags.size()>0){
						for (Tag tag : list.get(i).tags) {
							// For constraint "Cafe", filterString is "cafe", so a tag named "CAFE"
							// matches; the first match adds the entity once.
							if (constraint.equals(defaultNoneTag)
									|| tag.name.toLowerCase().equals(filterString)) {
								nlist.add(list.get(i));
								break;
							}
						}
					}
					else if(constraint.equals(defaultNoneTag)){
						// Untagged entities appear only when showing all.
						nlist.add(list.get(i));
					}
				}
            }
			//Zeige alle tags wenn Filter aufgehoben wird
			if(constraint.equals(defaultNoneTag)){
				// With currentfilter null, later updateData calls re-apply the sentinel.
				currentfilter=null;
			}
			else{
				// Remembered so updateData and updateFilter re-run this tag.
				currentfilter=constraint.toString();
			}
			results.values = nlist;
			results.count = nlist.size();
			return results;
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The new list becomes the one updateData later clears and refills.
			filteredData = (ArrayList<PlaceEntity>) results.values;
			notifyDataSetChanged();
		}
	}
}
