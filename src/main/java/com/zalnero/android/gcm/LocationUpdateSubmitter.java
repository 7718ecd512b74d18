/*
 * Sends the GCM registration with a location update on the shared executor, but only when the user
 * accepted the terms or is authenticated. forcesubmit always sends. submit sends only if the last
 * attempt failed, the update type ranks at or above MOVEMENT, or twenty minutes have passed since
 * the last success.
 */
package com.zalnero.android.gcm;

import com.zalnero.android.MainApplication;
import com.zalnero.android.placeandlocation.events.LocationUpdate;
import com.zalnero.android.placeandlocation.events.helperclasses.ELocationUpdateType;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;

public class LocationUpdateSubmitter {
	/**
	 * 60*1000*20 = 1,200,000 ms, twenty minutes.
	 */
	private final static long NO_MOVEMENT_SUBMISSION_WAIT_TIME=60*1000*20;	
	

	public static void forcesubmit(final LocationUpdate locationupdate) {
		MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					
					if (((MainApplication)MainApplication.getAppContext()).getAcceptedTerms() || AndroidZalneroAPIHelper.getAuthorisationChecker().hasRoleExceptionless(new AuthorisationTypes[] { AuthorisationTypes.AUTHENTICATED_USER })) {
						// A new GcmRegistration is made each run; its constructor may register
						// with GCM on this executor thread.
						GcmRegistration gcm= new GcmRegistration();
						gcm.sendRegistrationIdToBackend(locationupdate.location.currentlocation);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void submit(final LocationUpdate locationupdate) {
		MainApplication.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					
					if (((MainApplication)MainApplication.getAppContext()).getAcceptedTerms() || AndroidZalneroAPIHelper.getAuthorisationChecker().hasRoleExceptionless(new AuthorisationTypes[] { AuthorisationTypes.AUTHENTICATED_USER })) {
						GcmRegistration gcm= new GcmRegistration();
						// Example: a non-movement update 5 minutes after a successful send is
						// skipped, while the same update after 25 minutes is sent.
						if (!gcm.wasLastSubmissionSuccessFull() || locationupdate.location.getTotalUpdateType().ordinal()>=ELocationUpdateType.MOVEMENT.ordinal() || ((System.currentTimeMillis()-GcmRegistration.getLastSubmissionSuccessFullTime())>=NO_MOVEMENT_SUBMISSION_WAIT_TIME)) {
							gcm.sendRegistrationIdToBackend(locationupdate.location.currentlocation);
						}				
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
