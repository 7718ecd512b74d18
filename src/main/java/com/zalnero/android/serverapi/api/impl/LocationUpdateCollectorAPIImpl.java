/*
 * Sends location updates to the server's locationcollector/add endpoint, and only an authenticated
 * client or user may do so. The role check runs first and throws before any request is made. A
 * failed post is retried until MAX_TRIES attempts have been made, with a 1.5 second pause after
 * each failure. The last failure is swallowed, so the caller never learns whether the update
 * arrived.
 */
package com.zalnero.android.serverapi.api.impl;

import com.zalnero.android.serverapi.api.client.AuthorisationChecker;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.serverapi.api.client.LocationCollectorAPI;
import com.zalnero.generaldatatypes.PiggybackWrapper;
import com.zalnero.placeandlocation.locationdatatypes.LocationUpdateNotification;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class LocationUpdateCollectorAPIImpl implements LocationCollectorAPI {
	int MAX_TRIES = 1;

	private RestTemplate restTemplate;
	RestTemplate fileuploadtemplate;
	AuthorisationChecker authorisationChecker;
	String revealserver;

	public LocationUpdateCollectorAPIImpl(AuthorisationChecker authorisationChecker, RestTemplate restTemplate, boolean isAuthorizedForUser, int maxTries, String revealserverlocation) {
		this.restTemplate = restTemplate;
		this.fileuploadtemplate = restTemplate;
		this.MAX_TRIES = maxTries;
		this.authorisationChecker = authorisationChecker;
		this.revealserver = revealserverlocation;
		new LocationUpdateCollectorAPIImpl.StringReturnWrapper();
	}

	@Override
	public void postLocationUpdate(LocationUpdateNotification locationinfo) {
		authorisationChecker.hasAnyRole(new AuthorisationTypes[]{AuthorisationTypes.AUTHENTICATED_CLIENT,AuthorisationTypes.AUTHENTICATED_USER});

		boolean success = false;
		int tries = 0;
		while(!success) {
			try {
				// revealserver is joined directly to the path, so it must already end with the
				// separator.
				restTemplate.postForObject(revealserver + "locationcollector/add", locationinfo, StringReturnWrapper.class);
				success = true;
			} catch (RestClientException e) {
				tries++;
				// Setting success here only ends the loop; it does not report a result. Example:
				// with MAX_TRIES 3, the failures make tries 1, 2 and 3, and only 3 > 2 stops. A
				// value of 0 or less still allows one attempt.
				if(tries > MAX_TRIES-1) success = true;
				// The pause also runs after the final failure, so giving up costs an extra 1.5
				// seconds. An interrupt during the sleep is ignored.
				try {	//Wait for the network to come back up
					Thread.sleep(1500);
				} catch (Exception ee) { }
			}
		}


	}
	

	/**
	 * The update's reply is read into this type and then discarded.
	 */
	private static class StringReturnWrapper extends PiggybackWrapper<String> {
		public StringReturnWrapper() {
			super("");
		}
	}
}
