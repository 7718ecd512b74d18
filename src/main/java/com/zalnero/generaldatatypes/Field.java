/*
 * Jackson binds the name and value fields directly. When reading, it skips unknown properties, so
 * extra keys from the server do not make parsing fail.
 */
package com.zalnero.generaldatatypes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A form value of a WorldAnnotation's properties.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Field {
	public String name;
	public String value;
}
