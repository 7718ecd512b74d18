/*
 * Pairs a UserData with a UserProfile, both set by the constructor as public fields.
 */
package com.zalnero.android.views.events;

import com.zalnero.user.UserData;
import com.zalnero.user.UserProfile;

public class MyUserDataLoadedEvent {

	public UserProfile userProfile;
	public UserData userData;

	public MyUserDataLoadedEvent(UserData userData, UserProfile userProfile) {
		this.userData = userData;
		this.userProfile = userProfile;
	}

}
