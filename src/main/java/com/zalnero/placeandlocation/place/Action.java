package com.zalnero.placeandlocation.place;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Something a user can do with a place: open an app's URI (or the fallback web address), or show a
 * preview whose data is read from dataURL.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Action {

	public static final String viewWebsiteActionType = "viewwebsite";
	public static final String navigateActionType = "navigate";
	public static final String filterActionType = "filter";
	public static final String previewActionType = "preview";

	public String actionType;
	public String label;
	public String actionURI;
	public String fallbackURL;
	public String dataURL;

	public boolean hasActionType(String type) {
		return type.equals(actionType);
	}

	public static Action createViewWebsiteAction(String url) {
		Action action = new Action();
		action.actionType = viewWebsiteActionType;
		action.label = "Website";
		action.fallbackURL = url;
		return action;
	}

	/** navigation to the place's first centre: a geo: URI, with a map link as fallback */
	public static Action createNavigateAction(PlaceEntity place) {
		double lat = place.locationAggregate.centers.get(0).getLatitude();
		double lon = place.locationAggregate.centers.get(0).getLongitude();
		Action action = new Action();
		action.actionType = navigateActionType;
		action.label = "Navigate";
		action.actionURI = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon;
		action.fallbackURL = "https://www.openstreetmap.org/?mlat=" + lat + "&mlon=" + lon;
		return action;
	}

	/** shows the places of the same feature; the URI names the feature to filter by */
	public static Action createFilterAction(String feature, String label) {
		Action action = new Action();
		action.actionType = filterActionType;
		action.label = label;
		action.actionURI = "filter:" + feature;
		return action;
	}
}
