/*
 * Maps a free-text location note and a license plate from vehicle-sharing JSON, and omits either
 * one on output when it is null.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "locationnote",
    "licenseplate"
})
public class Attributes {

    @JsonProperty("locationnote")
    public String locationnote;
    @JsonProperty("licenseplate")
    public String licenseplate;

}
