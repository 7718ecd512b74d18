/*
 * Adapts the shared place-determination strategy to the Android event types. It unwraps the nearby
 * place list, delegates the choice, and wraps the resulting distance, selection kind and selected
 * place into a SelectedPlaceSuggestionsEvent.
 */
package com.zalnero.android.placeandlocation;

import com.zalnero.android.placeandlocation.events.PlacesNearby;
import com.zalnero.android.placeandlocation.events.SelectedPlaceSuggestionsEvent;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.utils.PlaceDeterminationStrategy;
import com.zalnero.placeandlocation.place.utils.SelectedPlaceSuggestions;

public class ClientPlaceDeterminationStrategy {

    /**
     * Returns null when nearplaces or its list is null, or when the strategy returns no
     * suggestion; scanresult is handed on without a check.
     */
    public static SelectedPlaceSuggestionsEvent computeBestSuggestPlaces(ExtendedLocation scanresult, PlacesNearby nearplaces) {
        SelectedPlaceSuggestionsEvent selectedPlaceSuggestions = null;
        if (nearplaces != null)
            if (nearplaces.nearPlaces != null) {
                SelectedPlaceSuggestions suggestion = PlaceDeterminationStrategy.computeBestSuggestPlaces(scanresult, nearplaces.nearPlaces);
                if (suggestion != null)
                    selectedPlaceSuggestions = new SelectedPlaceSuggestionsEvent(suggestion.distance, suggestion.selectionkind, suggestion.selectedplace);
            }
        return selectedPlaceSuggestions;
    }
}
