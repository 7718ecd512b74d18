package com.zalnero.android.views.events;

/**
 * Marker event with no payload; subscribers act on the type.
 */
public class UpdateAppResume {

}
