/*
 * Holds the few OpenStreetMap tags read from an element's JSON tag object, each under its own key,
 * while `ignoreUnknown` drops every other key; a tag the element does not carry stays null.
 */
package com.zalnero.android.placeandlocation.placeretrival.osmdatatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The tags of an element the app reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tags {

	@JsonProperty("name")
	private String name;
	@JsonProperty("amenity")
	private String amenity;
	@JsonProperty("website")
	private String website;
	/**
	 * The key contains a colon, so it needs this explicit name; it is read separately from
	 * "website", and either, both or neither may be present.
	 */
	@JsonProperty("contact:website")
	private String contactwebsite;
	@JsonProperty("cuisine")
	private String cuisine;
	@JsonProperty("opening_hours")
	private String opening_hours;

	public String getName() {
		return name;
	}

	public String getAmenity() {
		return amenity;
	}

	public String getWebsite() {
		return website;
	}

	public String getContactwebsite() {
		return contactwebsite;
	}

	public String getCuisine() {
		return cuisine;
	}

	public String getOpening_hours() {
		return opening_hours;
	}
}
