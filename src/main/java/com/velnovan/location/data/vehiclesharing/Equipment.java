/*
 * Maps the equipment flags of a rental vehicle. Each flag is a boxed Boolean, so an absent value
 * stays null and is omitted on output instead of reading as false.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "cruiseControl",
    "airConditioning",
    "navigationSystem",
    "audioInline",
    "parkDistanceControl"
})
public class Equipment {

    @JsonProperty("cruiseControl")
    public Boolean cruiseControl;
    @JsonProperty("airConditioning")
    public Boolean airConditioning;
    @JsonProperty("navigationSystem")
    public Boolean navigationSystem;
    @JsonProperty("audioInline")
    public Boolean audioInline;
    @JsonProperty("parkDistanceControl")
    public Boolean parkDistanceControl;

	// Prints all five flags on one line ending in a newline, so when nested, the next value starts
	// on its own line.
	@Override
	public String toString() {
		return "Equipment [cruiseControl=" + cruiseControl
				+ ", airConditioning=" + airConditioning
				+ ", navigationSystem=" + navigationSystem + ", audioInline="
				+ audioInline + ", parkDistanceControl=" + parkDistanceControl
				+ "]\n";
	}

}
