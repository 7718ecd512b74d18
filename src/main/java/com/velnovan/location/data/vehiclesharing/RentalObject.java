/*
 * Maps a rentable vehicle from JSON and adds fields outside its property list: current address,
 * position, price, timestamp, a query time window and an event type. Unknown JSON properties are
 * ignored on read. Three string constants name event types. Equality and hashing use uid alone, so
 * two instances with the same uid count as one in sets and maps, whatever their other fields hold.
 */
package com.velnovan.location.data.vehiclesharing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Date;
import java.util.List;

import org.geojson.geometry.Point;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "href",
    "uid",
    "name",
    "description",
    "expand",
    "provider",
    "providerRentalObjectId",
    "type",
    "rentalModel",
    "category",
    "attributes",
    "equipment",
    "_links"
})
public class RentalObject {

    @JsonProperty("href")
    public String href;
    @JsonProperty("uid")
    public String uid;
    @JsonProperty("name")
    public String name;
    @JsonProperty("description")
    public String description;
    @JsonProperty("expand")
    public String expand;
    @JsonProperty("provider")
    public Provider provider;
    @JsonProperty("providerRentalObjectId")
    public String providerRentalObjectId;
    @JsonProperty("type")
    public String type;
    @JsonProperty("rentalModel")
    public String rentalModel;
    @JsonProperty("category")
    public Category category;
    @JsonProperty("attributes")
    public Attributes attributes;
    @JsonProperty("equipment")
    public Equipment equipment;
    @JsonProperty("_links")
    public List<Link_> links = null;
    
    public Address currentAddress;
    public Point position;
    public Price  price;
    public Date timeStamp;
    public String queryBeginTime;
    public String queryEndTime;
    // Starts null, so NON_NULL leaves it out of the output until it is set.
    public String eventType = null;
    
    public static final String EVENT_TYPE_NEW_OBJECT="newRentalObject";
    
    public static final String EVENT_TYPE_PRICE_CHANGED="priceChanged";
    
    public static final String EVENT_TYPE_LOCATION_CHANGED="locationChanged";


     // Omits equipment and every added field such as position, price, timestamp and eventType, so
     // two printed objects can look alike while those values differ.
     @Override
	public String toString() {
		return "RentalObject [href=" + href + ", uid=" + uid + ", name="
				+ name + ", description=" + description + ", expand=" + expand
				+ ", provider=" + provider + ", providerRentalObjectId="
				+ providerRentalObjectId + ", type=" + type + ", rentalModel="
				+ rentalModel + ", category=" + category + ", attributes="
				+ attributes +  ", links=" + links + "]";
	}

	// Returns true for the same reference, or for another RentalObject whose uid equals this one;
	// every other field is ignored. For example, two snapshots of one vehicle at different
	// positions and prices compare equal, and null or non-RentalObject arguments give false.
	@Override
	public boolean equals(Object other)
	{
		boolean result=false;
	    if (other != null)
	    {

	      if (other == this)
	      {
	        result = true;
	      }
	      else
	      if (other instanceof RentalObject)
	      {

	        if (uid.equals(((RentalObject)other).uid))
	        {
	          result = true;
	        }
	      }
	    }
	    return result;
	  }

	// Matches equals by hashing uid alone, with 0 for a null uid, so objects that are equal share
	// a hash code.
	@Override
	public int hashCode()
	{
		return uid == null ? 0 : uid.hashCode();
	}
}
