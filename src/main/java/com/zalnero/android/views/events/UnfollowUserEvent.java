/*
 * Carries the UserNickname given to its constructor in a public field.
 */
package com.zalnero.android.views.events;

import com.zalnero.generaldatatypes.UserNickname;

public class UnfollowUserEvent {
	public UserNickname userNickname;

	public UnfollowUserEvent(UserNickname userNickname) {
		this.userNickname = userNickname;
	}
}
