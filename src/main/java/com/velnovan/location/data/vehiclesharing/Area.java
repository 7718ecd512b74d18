/*
 * Maps a vehicle-sharing area from JSON with its provider, geometry, address, attributes and
 * links, written in the listed property order with nulls omitted. queryPoint and helperMessage
 * carry no JsonProperty annotation, so they fall outside the listed order; as public fields,
 * Jackson still maps them under their own names.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.velnovan.location.data.vehiclesharing.geojson.generated.Geometry;

import java.util.List;

import org.geojson.Point;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "href",
    "uid",
    "name",
    "expand",
    "provider",
    "providerAreaId",
    "providerNetworkIds",
    "type",
    "geometry",
    "address",
    "attributes",
    "_links"
})
public class Area {

	public Point  queryPoint;
	public String helperMessage;
    @JsonProperty("href")
    public String href;
    @JsonProperty("uid")
    public String uid;
    @JsonProperty("name")
    public String name;
    @JsonProperty("expand")
    public String expand;
    @JsonProperty("provider")
    public Provider provider;
    @JsonProperty("providerAreaId")
    public String providerAreaId;
    // Starts null rather than empty, so under NON_NULL an unset list is left out of the output.
    @JsonProperty("providerNetworkIds")
    public List<Long> providerNetworkIds = null;
    @JsonProperty("type")
    public String type;
    @JsonProperty("geometry")
    public Geometry geometry;
    @JsonProperty("address")
    public Address address;
    @JsonProperty("attributes")
    public Attributes attributes;
    // The JSON key has a leading underscore, and the annotation maps it onto the field links.
    @JsonProperty("_links")
    public List<Link_> links = null;

	// Builds a debug string from the mapped fields; queryPoint and helperMessage are not included.
	@Override
	public String toString() {
		return "Area [href=" + href + ", uid=" + uid + ", name=" + name
				+ ", expand=" + expand + ", provider=" + provider
				+ ", providerAreaId=" + providerAreaId
				+ ", providerNetworkIds=" + providerNetworkIds + ", type="
				+ type + ", geometry=" + geometry + ", address=" + address
				+ ", attributes=" + attributes + ", links=" + links + "]";
	}

}
