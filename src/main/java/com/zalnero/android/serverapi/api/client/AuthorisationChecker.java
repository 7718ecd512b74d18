package com.zalnero.android.serverapi.api.client;

/**
 * Checks roles against those given to setAuthorisations; only hasRoleExceptionless reports its
 * result as a boolean.
 */
public interface AuthorisationChecker 
{
	//Checks for a single role
	public void hasRole(AuthorisationTypes... requiredauthrole);

	//Checks whether one of the roles applies
	public void hasAnyRole(AuthorisationTypes... requiredauthrole);

	public void evaluateTrue(boolean check);
	public void setAuthorisations(AuthorisationTypes[] authContainer);
	boolean hasRoleExceptionless(AuthorisationTypes... requiredauthrole);
}
