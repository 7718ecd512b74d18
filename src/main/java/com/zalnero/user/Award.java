/*
 * Holds one award as JSON data: Jackson binds its three public fields directly, ignoring getters
 * and setters, and skips unknown properties so extra server fields don't break reading.
 */
package com.zalnero.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Date;

/**
 * An award shown on a user's profile.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Award {
	public String name;
	public String description;
	public Date date;
}
