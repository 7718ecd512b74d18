/*
 * Empty application event requesting a location update.
 */
package com.zalnero.android.placeandlocation.events;

import com.zalnero.android.events.ApplicationEvent;

public class RQLocationUpdate extends ApplicationEvent 
{
}
