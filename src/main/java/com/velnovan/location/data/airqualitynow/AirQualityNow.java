/*
 * Carries one air quality reading for a named place, filled by Jackson from JSON, which skips any
 * property the class does not declare. naturalKey is the Spring Data identifier, and latitude and
 * longitude are marked transient, so Spring Data does not persist them. isValid decides whether a
 * record is usable by checking four required fields.
 */
package com.velnovan.location.data.airqualitynow;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocationAggregate;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.util.Assert;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AirQualityNow {

	public String data_provider;
	
	@Id
	public String naturalKey;
	
	public Date timeStamp;	
	@Transient
	public double latitude;	
	@Transient
	public double longitude;
	
	public ExtendedLocationAggregate location ;
	
	public AirQualityNow(){}
	public String name;
	public String country;
	public String rs_dom_pol;
	public int rs_caqi_d;
	public String rs_pollutant_d;
	public Date rs_date;
	public int rs_value;
	public int rs_d_value;
	public String rs_d_dom_pol;
	public String rs_pollutant_d1;
	public int rs_caqi_d1;
	public Date rs_d_date;
	public Date forecast_date;
	public String display_name;
	public String bg_dom_pol;
	public int bg_caqi_d;
	public String bg_pollutant_d;
	public Date bg_date;
	public int bg_value;
	public int bg_d_value;
	public String bg_d_dom_pol;
	public String bg_pollutant_d1;
	public int bg_caqi_d1;
	public Date bg_d_date;
	public Date forecast_date1;

	/**
	 * Kept out of JSON so it is not written as a property. Each Assert call throws
	 * IllegalArgumentException on failure, which the catch swallows, so the first failing check
	 * leaves the result false; for example, a whitespace-only name returns false even when the
	 * key, timestamp and country are set.
	 */
	@JsonIgnore
	public boolean isValid() {
		boolean isValid = false;
		try {
			Assert.hasText(naturalKey);
			Assert.hasText(name);
			Assert.notNull(timeStamp);	
			Assert.hasText(country);
			isValid = true;
		} catch (Exception e) {

		}
		return isValid;
	}



}
