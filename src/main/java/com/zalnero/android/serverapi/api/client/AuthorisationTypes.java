/*
 * Lists the roles that the AuthorisationChecker methods take as arguments.
 */
package com.zalnero.android.serverapi.api.client;

public enum AuthorisationTypes
{
	UNAUTHENTICATED,
	AUTHENTICATED_CLIENT,
	AUTHENTICATED_USER,
}
