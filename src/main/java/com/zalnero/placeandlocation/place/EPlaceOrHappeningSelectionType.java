package com.zalnero.placeandlocation.place;

/**
 * Who chose a place: the app on its own, the posting on its own, or the user while posting.
 */
public enum EPlaceOrHappeningSelectionType {
	AUTO_SELECTED_BY_APPLICATION, AUTO_SELECTED_BY_POSTING, USER_SELECTED_BY_POSTING
}
