/*
 * Application event reporting that the user used a place. It carries how the place was selected
 * and the location at that time. All three fields are public and stay null until set.
 */
package com.zalnero.android.placeandlocation.events;

import com.zalnero.android.events.ApplicationEvent;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.EPlaceOrHappeningSelectionType;
import com.zalnero.placeandlocation.place.PlaceEntity;

public class RQPlaceUsedbyUser extends ApplicationEvent
{

    public EPlaceOrHappeningSelectionType selectionKind;

    public ExtendedLocation currentlocation;

    /**
     * The (new or existing) place used by the user
     */
    public PlaceEntity place;

}
