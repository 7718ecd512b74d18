/*
 * Maps a vehicle-sharing provider by href, uid, name and description, with its links; Item, Area
 * and RentalObject refer to it. Null fields are omitted on output.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "href",
    "uid",
    "name",
    "description",
    "_links"
})
public class Provider {

    @JsonProperty("href")
    public String href;
    @JsonProperty("uid")
    public String uid;
    @JsonProperty("name")
    public String name;
    @JsonProperty("description")
    public String description;
    @JsonProperty("_links")
    public List<Link_> links = null;

}
