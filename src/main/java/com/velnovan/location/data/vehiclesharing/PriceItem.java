/*
 * Maps one price entry: interval, type, gross amount with currency, tax rate, and whether it is
 * the preferred price. Every field is boxed, so any value absent from the JSON stays null and is
 * dropped on output.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "interval",
    "type",
    "grossamount",
    "currency",
    "taxrate",
    "preferredprice"
})
public class PriceItem {

    @JsonProperty("interval")
    public Integer interval;
    @JsonProperty("type")
    public String type;
    @JsonProperty("grossamount")
    public Double grossamount;
    @JsonProperty("currency")
    public String currency;
    @JsonProperty("taxrate")
    public Double taxrate;
    @JsonProperty("preferredprice")
    public Boolean preferredprice;

	// Prints every field, nulls included, and ends with a newline for list output.
	@Override
	public String toString() {
		return "PriceItem [interval=" + interval + ", type=" + type
				+ ", grossamount=" + grossamount + ", currency=" + currency
				+ ", taxrate=" + taxrate + ", preferredprice=" + preferredprice
				+ "]\n";
	}

}
