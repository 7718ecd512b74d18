/*
 * Unchecked, because it extends IllegalArgumentException; PlacesAPI declares it on two calls.
 */
package com.zalnero.android.serverapi.api.client;

public class InvalidPlaceException extends IllegalArgumentException
{
	public InvalidPlaceException(String details)
	{
		super(details);
	}
}
