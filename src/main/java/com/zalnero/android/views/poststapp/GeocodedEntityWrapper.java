/*
 * Gives a display name for a geocoding result that wraps either a place entity or an Android
 * address. A place entity's name wins when present. An address name is built as "house, street,
 * city, country", with each missing part as an empty string.
 */
package com.zalnero.android.views.poststapp;

import android.location.Address;

import com.zalnero.placeandlocation.place.PlaceEntity;

import org.geojson.geometry.Point;

public class GeocodedEntityWrapper {
	
	PlaceEntity entity = null;
	Address address = null;
	
	public GeocodedEntityWrapper() {
		super();
	}

	public GeocodedEntityWrapper (Address address) {
		super();
		this.address = address;
	}


	public GeocodedEntityWrapper (PlaceEntity entity) {
		super();
		this.entity = entity;
	}
	
	/**
	 * Needs the address constructor. Passes longitude first, then latitude, then altitude 0.
	 */
	public Point getGeoPoint() {
		return new Point(address.getLongitude(), address.getLatitude(), 0);
	}
	
	public String getName () {
		String name;
		if (entity != null) {
			name = entity.name;
		}
		else if (address != null) {
			String housenumber;
			String streetname;
			String cityname = address.getLocality();
			String countryname = address.getCountryName();
			if (address.getExtras() == null) {
				housenumber = null;
				streetname = null;			}
			else {
				// The house number is always empty, so an address name starts with a space. For
				// example, street "Main St", city "Springfield" and country "Land" give " Main St,
				// Springfield, Land". Without extras the street is dropped too: " , Springfield,
				// Land".
				housenumber = null;
				streetname = address.getThoroughfare();
			}
			name = new StringBuilder(nullBlanker(housenumber)).append(" ").append(nullBlanker(streetname)).append(", ").append(nullBlanker(cityname)).append(", ").append(nullBlanker(countryname)).toString();
		}
		else {
			name = "";
		}
		return name;
	}
	
	/**
	 * Keeps the builder from appending the text "null" for missing parts.
	 */
	private static String nullBlanker (String str) {
		if (str == null) {
			return "";
		}
		return str;
	}

	@Override
	public String toString() {
		return getName();
	}
	
}
