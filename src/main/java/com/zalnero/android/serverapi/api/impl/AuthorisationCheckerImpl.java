/*
 * Holds the authorisation types granted to the client and checks calls against them. The array
 * given to the constructor or to setAuthorisations is the state every check reads, and each set
 * replaces it. When a check fails, hasRole and hasAnyRole show the sign-in popup and then throw
 * MissingAuthorizationException. hasRoleExceptionless runs the same all-of test and returns a
 * boolean, while evaluateTrue throws without the popup.
 */
package com.zalnero.android.serverapi.api.impl;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.serverapi.api.client.AuthorisationChecker;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.userauth.UserAuth;

import org.springframework.social.MissingAuthorizationException;

public class AuthorisationCheckerImpl implements AuthorisationChecker {
	private AuthorisationTypes[] authentications;

	public AuthorisationCheckerImpl(AuthorisationTypes[] authentications) {
		this.authentications = authentications;
	}

	@Override
	public void setAuthorisations(AuthorisationTypes[] authentications) {
		this.authentications = authentications;
	}
	
	@Override
	public void hasRole(AuthorisationTypes... requiredAuthentications) {
		// Each required type must appear in authentications, compared with equals, and an empty
		// argument list passes. Example: with {AUTHENTICATED_CLIENT} granted, requiring
		// (AUTHENTICATED_CLIENT, AUTHENTICATED_USER) fails on the second type.
		for(AuthorisationTypes type : requiredAuthentications) {
			boolean contained = false;
			for(AuthorisationTypes clienttype : authentications) {
				if(clienttype.equals(type)) {
					contained = true;
					break;
				}
			}
			if(!contained) {
				UserAuth.popupUserAuth(MainApplication.getAppContext().getString(R.string.you_need_to_be_signed_in));
				throw new MissingAuthorizationException("reveal");
			}
		}
	}
	@Override
	public boolean hasRoleExceptionless(AuthorisationTypes... requiredAuthentications) {
		boolean contained = false;
		for(AuthorisationTypes type : requiredAuthentications) {
			contained = false;
			for(AuthorisationTypes clienttype : authentications) {
				if(clienttype.equals(type)) {
					contained = true;
					break;
				}
			}
			// Stops at the first missing type, so an empty argument list returns true.
			if(!contained) return false;
		}
		return true;
	}
	@Override
	public void hasAnyRole(AuthorisationTypes... possibleAuthentications) {
		boolean contained = false;
		// Returns at the first argument found among the granted types, so an empty argument list
		// falls through to the popup and exception.
		for(AuthorisationTypes type : possibleAuthentications) {
			for(AuthorisationTypes clienttype : authentications) {
				if(clienttype.equals(type)) {
					return;
				}
			}
		}
		if(!contained) {
			UserAuth.popupUserAuth(MainApplication.getAppContext().getString(R.string.you_need_to_be_signed_in));
			throw new MissingAuthorizationException("reveal");
		}
	}
	
	@Override
	public void evaluateTrue(boolean expression) {
		if(!expression)
			throw new MissingAuthorizationException("reveal");
	}
}
