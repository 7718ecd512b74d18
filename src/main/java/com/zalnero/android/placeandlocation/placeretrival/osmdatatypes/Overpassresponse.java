package com.zalnero.android.placeandlocation.placeretrival.osmdatatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * An Overpass API answer in JSON (out:json): its elements.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Overpassresponse {

	@JsonProperty("elements")
	private List<Elemants> elements;

	public List<Elemants> getElements() {
		return elements;
	}
}
