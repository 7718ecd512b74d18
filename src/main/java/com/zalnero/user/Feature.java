/*
 * Defines a fixed catalog of switchable features (map themes, range boosts and an explore filter)
 * as static constants built by private constructors. The public no-argument constructor is left
 * for Jackson to fill the fields. Equality rests only on featureId, so a deserialized feature
 * equals the catalog constant with the same id whatever its name, flag or value.
 */
package com.zalnero.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature {
	private Feature(final String featureId, final String name, final boolean enbaled) {
		super();
		this.featureId = featureId;
		this.name = name;
		this.enabled = enbaled;
	}
	
	private Feature(final String featureId, final String name, final boolean enbaled, final int value) {
		super();
		this.featureId = featureId;
		this.name = name;
		this.enabled = enbaled;
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Feature)) {
			return false;
		}
		// A null id on either side makes the features unequal, so a feature without an id is not
		// even equal to itself.
		if ((this.featureId == null) || (((Feature)obj).featureId == null)) {
			return false;
		}
		return this.featureId.equals(((Feature)obj).featureId);
	}
	
	public Feature() {
		super();
	}
	static public final Feature WATER_COLOR_MAP = new Feature("water_color_map", "Fancy Aquarell Map", true);
	static public final Feature TONER_MAP = new Feature("toner_map", "Gorgeous Black/White Map", true);
	static public final Feature OSMA_MAP = new Feature("osma_map", "Vector Openstreetmap Theme Map", true);
	static public final Feature TRON_MAP = new Feature("tron_map", "Vector Tron Theme Map", true);
	
	/**
	 * The value mirrors the name in metres, e.g. 10km gives 10000 and 50km gives 50000.
	 */
	static public final Feature RANGE_PLUS_10 = new Feature("rangePlus10", "10km more range", true, 10000);
	static public final Feature RANGE_PLUS_50 = new Feature("rangePlus50", "50km more range", true, 50000);
	static public final Feature RANGE_PLUS_100 = new Feature("rangePlus100", "100km more range", true, 100000);
	static public final Feature RANGE_200000 = new Feature("range20000", "Worldwide Rangebar", true, 20000000);
	
	static public final Feature INFINITE_MAP_EXPLORE_FILTER = new Feature("infinite_map_explore_filter", "Explore all ZALNERO on Map", true);
	
	/**
	 * Must stay below the map constants: static fields initialize in text order, so moving this
	 * line up would fill the list with nulls.
	 */
	static public final List<Feature> ALL_MAPS = Arrays.asList(TONER_MAP, WATER_COLOR_MAP, OSMA_MAP, TRON_MAP);
	/**
	 * unique feature id
	 */
	public String featureId;

	/**
	 * printable name of the feature
	 */
	public String name;
	
	
	public boolean enabled;
	
	/**
	 * Numeric value of the feature, e.g. an additional range.
	 */
	public int value; 
}
