/*
 * Declares calls that push a message to a geographic region and register for notification updates.
 */
package com.zalnero.android.serverapi.api.client;

import com.zalnero.notification.NotificationRegisterDTO;

public interface NotificationRegistrationApi 
{
	public String pushNotificationToGeoRegion(Double latitude, Double longitude, Double radius, Double maxage, String message);
	public boolean registerNotificationUpdate(NotificationRegisterDTO regdata);
}
