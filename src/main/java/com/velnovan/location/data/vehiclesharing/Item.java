/*
 * Maps one search result, linking a rental object to its area, a GeoJSON point position, a
 * distance, a price and links. distance is a primitive long, so it is 0 when missing and is always
 * written.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

import org.geojson.geometry.Point;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "expand",
    "rentalObject",
    "area",
    "position",
    "distance",
    "price",
    "_links"
})
public class Item {

    @JsonProperty("expand")
    public String expand;
    @JsonProperty("rentalObject")
    public RentalObject rentalObject;
    @JsonProperty("area")
    public Area area;
    @JsonProperty("position")
    public Point  position;
    @JsonProperty("distance")
    public long distance;
    @JsonProperty("price")
    public Price price;
    @JsonProperty("_links")
    public List<Link_> links = null;

	// Nests the toString output of the rental object, area and price, and ends with a newline so
	// that list printing puts each item on its own line.
	@Override
	public String toString() {
		return "Item [expand=" + expand + ", rentalObject=" + rentalObject
				+ ", area=" + area + ", position=" + position + ", distance="
				+ distance + ", price=" + price + ", links=" + links + "]\n";
	}
	

}
