/*
 * Maps a category identified only by its href link; a null href is omitted on output.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "href"
})
public class Category {

    @JsonProperty("href")
    public String href;

}
