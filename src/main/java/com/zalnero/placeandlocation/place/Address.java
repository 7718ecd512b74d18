/*
 * Holds a place's postal address as four strings, read and written as JSON fields, with unknown
 * properties ignored.
 */
package com.zalnero.placeandlocation.place;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The postal address of a place.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Address {
	public String street;
	public String postalCode;
	public String city;
	/**
	 * Any of these fields stays null when the JSON omits it.
	 */
	public String country;
}
