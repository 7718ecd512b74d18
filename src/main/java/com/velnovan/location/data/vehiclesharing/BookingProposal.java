/*
 * Maps one page of booking results: offset, limit and size describe the page, items holds the
 * results and _links the related links. The three counters are primitive longs, so NON_NULL never
 * drops them, and they read 0 when absent.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "href",
    "offset",
    "limit",
    "size",
    "items",
    "_links"
})
public class BookingProposal {

    @JsonProperty("href")
    public String href;
    @JsonProperty("offset")
    public long offset;
    @JsonProperty("limit")
    public long limit;
    @JsonProperty("size")
    public long size;
    @JsonProperty("items")
    public List<Item> items = null;
    @JsonProperty("_links")
    public List<Link_> links = null;

}
