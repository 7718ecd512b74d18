package com.zalnero.android.placeandlocation.placeretrival.osmdatatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A member of a relation: the type and id of the element it refers to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Members {

	@JsonProperty("type")
	private String type;
	@JsonProperty("ref")
	private String ref;

	public String getType() {
		return type;
	}

	public String getRef() {
		return ref;
	}
}
