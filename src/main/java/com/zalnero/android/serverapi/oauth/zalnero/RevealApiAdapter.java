/*
 * Adapts RevealAPI to Spring Social's uniform connection API without any server call. test always
 * reports the api as usable, and the two void methods do nothing.
 */
package com.zalnero.android.serverapi.oauth.zalnero;

import com.zalnero.android.serverapi.api.RevealAPI;

import org.springframework.social.connect.ApiAdapter;
import org.springframework.social.connect.ConnectionValues;
import org.springframework.social.connect.UserProfile;
import org.springframework.social.connect.UserProfileBuilder;

public class RevealApiAdapter implements ApiAdapter<RevealAPI>{

	@Override
	public boolean test(RevealAPI facebook) {
		return true;
	}

	@Override
	public void setConnectionValues(RevealAPI wapi, ConnectionValues values) {
	}

	/**
	 * Builds the same constant profile for every api passed in.
	 */
	@Override
	public UserProfile fetchUserProfile(RevealAPI facebook) {
		//placeholder profile
		return new UserProfileBuilder().setName("ff").setLastName("").setEmail("").setUsername("").build();
	}
	
	@Override
	public void updateStatus(RevealAPI facebook, String message) {
	}
}
