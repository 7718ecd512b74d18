/*
 * Maps the street, zip, city and district of a vehicle-sharing address; Jackson writes them in
 * that order and skips any that are null.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "street",
    "zip",
    "city",
    "district"
})
public class Address {

    @JsonProperty("street")
    public String street;
    @JsonProperty("zip")
    public String zip;
    @JsonProperty("city")
    public String city;
    @JsonProperty("district")
    public String district;

}
