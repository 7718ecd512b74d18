/*
 * Maps a hypermedia link: its relation name, the verb to use, and the target href, each omitted
 * when null.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "rel",
    "verb",
    "href"
})
public class Link_ {

    @JsonProperty("rel")
    public String rel;
    @JsonProperty("verb")
    public String verb;
    @JsonProperty("href")
    public String href;

}
