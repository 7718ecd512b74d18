/*
 * Checked exception carrying a UserCreationResponse, read back through getReason;
 * UserAPI.createUserData declares it.
 */
package com.zalnero.android.serverapi.api.client;

import com.zalnero.user.UserCreationResponse;

public class RegistrationException extends Exception
{
	UserCreationResponse reason = null;
	public UserCreationResponse getReason() {
		return reason;
	}

	public RegistrationException(UserCreationResponse reason) {
		this.reason = reason;
	}
}
