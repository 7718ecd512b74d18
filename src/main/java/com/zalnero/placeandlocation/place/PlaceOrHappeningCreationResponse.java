/*
 * Carries the server's answer to a place creation request; tmpCreationRequestClientSideGUID echoes
 * the request's value so the client can match each answer to its request.
 */
package com.zalnero.placeandlocation.place;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's answer to a place creation request.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaceOrHappeningCreationResponse {
	public boolean success;
	public String message;
	/**
	 * The created place, when the server returns one.
	 */
	public PlaceEntity entity;
	public String tmpCreationRequestClientSideGUID;
}
