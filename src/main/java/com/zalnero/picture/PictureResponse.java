/*
 * Holds the server's answer to a picture upload, mapped to JSON through its fields alone, with
 * unknown properties ignored.
 */
package com.zalnero.picture;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's answer to an uploaded picture.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PictureResponse {
	/**
	 * Stays false when the answer omits it.
	 */
	public boolean success;
	public String pictureGuid;
}
