/*
 * Carries the result of deleting a user as JSON: Jackson fills success and message straight from
 * the fields and drops properties it does not know.
 */
package com.zalnero.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's answer to deleting the signed-in user.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeleteUserResponse {
	/**
	 * A response without a success property leaves this false.
	 */
	public boolean success;
	public String message;
}
