/*
 * Maps a price resource that holds a list of price items and a size; unset fields start null and
 * are left out when written.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "href",
    "size",
    "items"
})
public class Price {

    @JsonProperty("href")
    public String href;
    @JsonProperty("size")
    public Integer size;
    @JsonProperty("items")
    public List<PriceItem> items = null;

	// Ends with a newline so that each price prints on its own line.
	@Override
	public String toString() {
		return "Price [href=" + href + ", size=" + size + ", items=" + items
				+ "]\n";
	}
    


}
