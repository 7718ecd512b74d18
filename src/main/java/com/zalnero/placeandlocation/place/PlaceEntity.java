package com.zalnero.placeandlocation.place;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocationAggregate;

import java.util.List;

/**
 * A place near the user: where it lies, what it is, where its data comes from and what a user can
 * do with it. applicationScope tells which part of the app shows it.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaceEntity {

	public static final String applicationScope_unknown = "unknown";
	public static final String applicationScope_osm_page = "osm_page";
	public static final String applicationScope_ordinary_homepage = "ordinary_homepage";
	public static final String applicationScope_professional_service = "professional_service";
	public static final String applicationScope_Publictransport = "publictransport";
	public static final String applicationScope_test_entity = "test_entity";

	/** the scopes the nearby web pages show unless the user changes them */
	public static final String[] defaultShownApplicationScopes = { applicationScope_unknown, applicationScope_osm_page,
			applicationScope_ordinary_homepage, applicationScope_professional_service, applicationScope_Publictransport };

	public static final String lnsVersion_1 = "1";

	public String guid;
	public String name;
	public String description;
	public EPlaceType type;
	public String applicationScope;
	public String placePrimaryFeature;
	public String lnsVersion;
	public Address address;
	public List<Tag> tags;
	public List<Action> actions;
	public ExtendedLocationAggregate locationAggregate;
	public EPlaceOrigin dataSourceOrigin;
	public List<DataSourceDetails> dataSourceDetails;
	public boolean showNotificationWithActions;
	/** a place created by a user that the server has not confirmed yet */
	public boolean isPending;

	public boolean hasGuid() {
		return guid != null && !guid.equals("");
	}

	public boolean hasName(String candidate) {
		return name != null && candidate != null && name.trim().equalsIgnoreCase(candidate.trim());
	}

	public boolean isShowNotificationWithActions() {
		return showNotificationWithActions;
	}

	public boolean hasPreviewAction() {
		return getPreviewAction() != null;
	}

	/** @return the first preview action, or null */
	public Action getPreviewAction() {
		if (actions != null) {
			for (Action action : actions) {
				if (action != null && action.hasActionType(Action.previewActionType)) {
					return action;
				}
			}
		}
		return null;
	}

	public PlaceEntityOrHappeningStub getCorrespondingStub() {
		PlaceEntityOrHappeningStub stub = new PlaceEntityOrHappeningStub();
		stub.guid = guid;
		stub.usedName = name;
		stub.type = type;
		return stub;
	}
}
