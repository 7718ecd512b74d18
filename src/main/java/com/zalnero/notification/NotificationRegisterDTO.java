/*
 * Carries a device's push registration to the server as JSON: Jackson reads and writes only the
 * fields, skips getters and setters, and ignores unknown properties on input.
 */
package com.zalnero.notification;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;

import java.util.Date;
import java.util.TimeZone;

/**
 * Registers a device for push messages near its location.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationRegisterDTO {
	public String regId;
	public UserNickname userNickname;
	/**
	 * The location the registration is tied to; the first geo point of an ExtendedLocation is its
	 * best fix.
	 */
	public ExtendedLocation location;
	public int notificationRange;
	public TimeZone clientTimeZone;
	public Date lastTimeClientStarted;
	public int timesClientStarted;
	public int clientVersion;
	public int clientSDKVersion;
}
