/*
 * Stores one occupancy reading for a parking facility in the MongoDB collection parkingState,
 * keyed by naturalKey. Jackson reads and writes the fields directly and ignores getters and
 * setters. Null values are omitted, so the boxed occupancy and isopen drop out when unset, while
 * the int lot counts are always written, as 0 when not given. isValid checks the key, name, city
 * and timestamp.
 */
package com.velnovan.location.data.parking;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocationAggregate;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.util.Assert;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(collection = "parkingState")
public class ParkingState {

	/**
	 * This is the provider of static parking information e.g. capacity of a
	 * parking facility
	 */
	public String providerId;

	public ExtendedLocationAggregate location;

	/**
	 * Name of the parking facility e.g. Shopping Area von Pankow, Parkhaus am
	 * Stadion Breitscheidplatz
	 */
	public String name;

	public String city;

	public Float occupancy;

	public int freeLots;

	public int occupiedLots;

	public int totalLots;

	public String type;

	public Boolean isopen;

	public String trend;

	public String country;

	@Id
	public String naturalKey;

	public Date timeStamp;

	/**
	 * Kept out of JSON; the first failing Assert throws, is caught and leaves false, so a record
	 * whose city is empty is rejected.
	 */
	@JsonIgnore
	public boolean isValid() {
		boolean isValid = false;
		try {
			Assert.hasText(naturalKey);
			Assert.hasText(name);
			Assert.hasText(city);
			Assert.notNull(timeStamp);

			isValid = true;
		} catch (Exception e) {

		}
		return isValid;
	}
}
