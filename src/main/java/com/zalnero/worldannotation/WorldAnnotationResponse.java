/*
 * Reports a posting's outcome as JSON: the annotation's guid, its posting state and a message,
 * bound by field with unknown properties ignored.
 */
package com.zalnero.worldannotation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.generaldatatypes.PostingStates;

/**
 * The server's answer to a posted WorldAnnotation.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorldAnnotationResponse {
	public String worldAnnotationGuid;
	/**
	 * Left null when the JSON has no state.
	 */
	public PostingStates state;
	public String message;
}
