/*
 * Reads and changes the user's PUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB grant. The flag comes from
 * the first matching grant in the loaded user data, and a change is queued on the shared executor
 * only when it differs from the current value.
 */
package com.zalnero.android.views.settings;

import com.zalnero.android.MainApplication;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.user.UserData;
import com.zalnero.user.UserDelegatedGrant;

public class WebMapSettings {

	public static boolean isWebMapEnabled() {
		// Stays false when user data is not loaded yet, the grant list is null, or no grant has
		// the matching name.
		boolean webMapEnabled = false;
		try {
			UserData ud = AndroidZalneroAPIHelper.getUserData();
			
			if (ud.userDelegatedGrants != null) {
				for (UserDelegatedGrant grant: ud.userDelegatedGrants)
				{
					if (grant.grantName.equals(UserDelegatedGrant.PUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB.grantName))
					{
						webMapEnabled = grant.isAllowed;
						break;
					}
				}			
			}
		} catch (AndroidZalneroAPIHelper.UserDataNotYetLoadedException e) {
		} 
		return webMapEnabled;
	}
	
	public static void setWebMapPermission(final boolean enabled) {
		// Example: with the grant currently true, enabled false queues one call and enabled true
		// queues none.
		if (isWebMapEnabled() != enabled) {
			// Update the grant off the UI thread
			MainApplication.getExecutor().execute(new Runnable() {				
				@Override
				public void run() {
					AndroidZalneroAPIHelper.setWebMapGrantForCurrentUser(enabled);
				}
			});
		}
	}
}
