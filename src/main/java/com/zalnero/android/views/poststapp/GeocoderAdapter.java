/*
 * Feeds an AutoCompleteTextView with geocoded addresses. Each text change runs a forward lookup on
 * the app executor and posts the results back to the main thread. There they replace the full list
 * (allFeatures) and the shown list (features), and then the filter narrows the shown list to names
 * containing the text. resolvePoint runs a reverse lookup and appends its results to both lists. A
 * separate string adapter of nearby place names is also kept, with the selected place's label
 * moved to the front.
 */
package com.zalnero.android.views.poststapp;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.events.PlacesNearby;
import com.zalnero.android.placeandlocation.events.SelectedPlaceSuggestionsEvent;
import com.zalnero.placeandlocation.place.PlaceEntity;

import java.util.ArrayList;
import java.util.List;

import org.geojson.geometry.Point;

public class GeocoderAdapter extends BaseAdapter implements Filterable, TextWatcher {

	/**
	 * One geocoder is shared by the forward and the reverse lookup tasks.
	 */
	GeocoderNominatim geocoder = new GeocoderNominatim(MainApplication.getAppContext(), "browser");
	AutoCompleteTextView view;

	private final Context context;
	/**
	 * Shown list, which the filter may replace; allFeatures keeps every result the filter
	 * searches.
	 */
	private List<GeocodedEntityWrapper> features = new ArrayList<GeocodedEntityWrapper>();
	private List<GeocodedEntityWrapper> allFeatures = new ArrayList<GeocodedEntityWrapper>();
	private GeocoderFilter geocoderFilter;
	
	protected PlacesNearby currentnearbyplaces;
	protected SelectedPlaceSuggestionsEvent selectedplace;
	protected ArrayAdapter<String> nearplacesproposals;

	public GeocoderAdapter(Context context, AutoCompleteTextView view) {
		this.context = context;
		this.view = view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	/**
	 * Each keystroke starts its own request, and nothing cancels earlier ones, so whichever
	 * response is posted back last sets the lists.
	 */
	@Override
	public void onTextChanged(final CharSequence s, int start, int before,
			int count) {
		MainApplication.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Asks for at most five matches. It runs on the executor, off the main thread.
					final List<Address> addresses = geocoder.getFromLocationName(s.toString(), 5);
					// The lists and the notify calls are changed only on the main thread, which
					// keeps them consistent with the views reading them.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							// A null or empty response leaves the previous results in place.
							if (addresses != null && addresses.size() > 0) {
								try {
									List<GeocodedEntityWrapper> found = new ArrayList<GeocodedEntityWrapper>();
									for (int i = 0 ; i < addresses.size() ; ++i)	{
										// Results replace those of earlier keystrokes; the filter
										// call below narrows the displayed list to names
										// containing the text.
										found.add(new GeocodedEntityWrapper(addresses.get(i)));
									}
									allFeatures = found;
									// A separate copy, so a later replacement of features by the
									// filter, or appends in resolvePoint, never mix the two lists
									// up.
									features = new ArrayList<GeocodedEntityWrapper>(found);
									GeocoderAdapter.this.notifyDataSetChanged();				                
									GeocoderAdapter.this.getFilter().filter(s.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public void afterTextChanged(Editable s) {
	}

	// Proposals of Near Places
	public void setNewNearPlaces(PlacesNearby nearplaces) {
		// Any exception here is discarded, leaving the proposals as far as they were filled.
		try {
			nearplacesproposals.clear();
			currentnearbyplaces = nearplaces;
			if (nearplaces.nearPlaces != null && nearplaces.nearPlaces.size() > 0) {
				for (PlaceEntity vortex : nearplaces.nearPlaces) { 
					// Spaces become underscores, so "Old Town" is proposed as "Old_Town".
					nearplacesproposals.add(vortex.name.replace(' ','_'));
				}
			}
			includeSelectedPlaceSuggestionsInCompleteViewProposals();
		} catch (Exception e) {}
	}
	
	/**
	 * Removes both the raw and underscored forms before inserting, so the label appears once, at
	 * position 0. For example, "Central Park" removes "Central Park" and "Central_Park", then
	 * inserts "Central_Park" first.
	 */
	private void includeSelectedPlaceSuggestionsInCompleteViewProposals() {
		if (selectedplace != null) {
			String label = selectedplace.getLocationLabel();
			if (label != null && !(label.equals(""))) {
				nearplacesproposals.remove(label);
				nearplacesproposals.remove(label.replace(' ','_'));
				nearplacesproposals.insert(label.replace(' ','_'), 0);
			}
		}
	}

	public void setCurrentPlace(SelectedPlaceSuggestionsEvent selectedplace ) {
		// A null clears the field but leaves the previous label in the proposals.
		if (selectedplace == null) {
			this.selectedplace = null;
		}
		else {
			// The old label is removed before the new one is added, so a change of place never
			// leaves two labels at the front.
			if (this.selectedplace != null) {
				String label = this.selectedplace.getLocationLabel();
				if (label != null && ! (label.equals(""))) {
					nearplacesproposals.remove(label);
					nearplacesproposals.remove(label.replace(' ', '_'));
				}
			}
			this.selectedplace = selectedplace;
			includeSelectedPlaceSuggestionsInCompleteViewProposals();
		}
	}


	@Override
	public int getCount() {
		// Counts the filtered, shown list, not allFeatures.
		return features.size();
	}

	@Override
	public GeocodedEntityWrapper getItem(int position) {
		return features.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever the lists are replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			// The stock one-line dropdown layout has a TextView as its root, which makes the cast
			// below valid.
			view = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		}

		TextView text = (TextView) view;
		
		GeocodedEntityWrapper feature = getItem(position);
		text.setText(feature.getName());
		return view;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused on every call.
		if (geocoderFilter == null) {
			geocoderFilter = new GeocoderFilter();
		}
		return geocoderFilter;
	}

	private class GeocoderFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// Reads the reference once: the filter runs on a worker thread while the main thread
			// may swap allFeatures.
			List<GeocodedEntityWrapper> source = allFeatures;
			if (TextUtils.isEmpty(constraint) || source == null || source.size() == 0) {
				// Empty text or no results give a count of 0, which makes publishResults
				// invalidate the list.
				return results;
			}
			List<GeocodedEntityWrapper> res = new ArrayList<GeocodedEntityWrapper>();
			for (GeocodedEntityWrapper feature : source) {
				// Matching is a case-insensitive substring test, so "main" matches " Main St,
				// Springfield, Land".
				if (feature.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
					res.add(feature);
				}
			}
			results.values = res;
			results.count = res.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			if (results != null && results.count > 0) {
				// The filtered list replaces the displayed features; the full results are kept apart.
				features = (List<GeocodedEntityWrapper>) results.values;
				notifyDataSetChanged();
			} else {
				// No match keeps the old features and only invalidates the data set.
				notifyDataSetInvalidated();
			}
		}

	}

	public void resolvePoint(final Point point) {
		MainApplication.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Latitude comes before longitude here, with at most ten results.
					final List<Address> addresses = geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), 10);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							if (addresses != null && addresses.size() > 0) {
								try {
									for (int i = 0 ; i < addresses.size() ; ++i)	{
										GeocodedEntityWrapper feature = new GeocodedEntityWrapper(addresses.get(i));
										// Reverse results are appended to both lists rather than
										// replacing them.
										features.add(feature);
										allFeatures.add(feature);
									}
									GeocoderAdapter.this.notifyDataSetChanged();				                
									// The text is cleared and the first address's name is shown as
									// the hint.
									GeocoderAdapter.this.view.setText("");
									GeocoderAdapter.this.view.setHint(new GeocodedEntityWrapper(addresses.get(0)).getName());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
