/*
 * Jackson binds the name and value fields directly and skips unknown properties in incoming JSON.
 * The score itself is held as a whole number in a long.
 */
package com.zalnero.generaldatatypes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A named score of a user's profile.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Score {
	public String name;
	public long value;
}
