/*
 * Describes a snapshot of a charging station: location, address, counts of total, occupied and
 * free points, state, station and vehicle type, operator, and a map of its charging points by
 * string key. It is Serializable with a fixed serialVersionUID. isValid requires only a non-blank
 * id and a non-null timestamp.
 */
package com.velnovan.location.data.chargingstation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zalnero.placeandlocation.locationdatatypes.ExtendedLocation;
import com.zalnero.placeandlocation.place.Address;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class ChargingStation implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after recompiling; changing it makes older
	 * serialized bytes fail to deserialize.
	 */
	private static final long serialVersionUID = 8312629973460359038L;
	public String id;

	public String openingTime;

	public String zone;

	public ExtendedLocation location;

	public Address address;

	public String serialNumber;

	public int totalPoints;

	public int occupiedPoints;

	public int freePoints;

	public String name;

	public ChargeStationState chargeStationState;

	public StationType stationType;

	public String access;

	public VehicleType vehicleType;

	public String chargePointOperatorName;

	public Map<String, ChargingPoint> chargingPoints;

	public Date timeStamp;

	public List<ConnectorTypes> availabeConnectorTypes;

	public ArrayList<LoginTypes> availabeLoginTypes;

	public String chargingStationProviderId;

	/**
	 * Kept out of JSON; a failed Assert is caught and gives false, so a null timeStamp makes the
	 * station invalid even with an id.
	 */
	@JsonIgnore
	public boolean isValid() {
		boolean isValid = false;
		try {
			Assert.hasText(id);
			Assert.notNull(timeStamp);
			isValid = true;
		} catch (Exception e) {

		}
		return isValid;
	}

}
