package com.zalnero.android.placeandlocation.placeretrival.osmdatatypes;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;
import java.util.List;

/**
 * One OpenStreetMap element of an Overpass answer: a node (with its position), a way (with its
 * nodes) or a relation (with its members), and its tags.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Elemants {

	@JsonProperty("type")
	private String type;
	@JsonProperty("id")
	private BigInteger id;
	@JsonProperty("lat")
	private Double lat;
	@JsonProperty("lon")
	private Double lon;
	@JsonProperty("nodes")
	private List<BigInteger> nodes;
	@JsonProperty("members")
	private List<Members> members;
	@JsonProperty("tags")
	private Tags tags;

	public String getType() {
		return type;
	}

	public BigInteger getId() {
		return id;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLon() {
		return lon;
	}

	public List<BigInteger> getNodes() {
		return nodes;
	}

	public List<Members> getMembers() {
		return members;
	}

	public Tags getTags() {
		return tags;
	}
}
