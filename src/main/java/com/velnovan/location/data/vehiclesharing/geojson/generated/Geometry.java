package com.velnovan.location.data.vehiclesharing.geojson.generated;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * A GeoJSON geometry: its type ("Point", "Polygon", ...) and its coordinates, nested arrays of
 * longitude and latitude.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "type",
    "coordinates"
})
public class Geometry {

    @JsonProperty("type")
    public String type;
    @JsonProperty("coordinates")
    public Object coordinates;

}
