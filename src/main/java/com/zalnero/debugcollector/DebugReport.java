/*
 * Holds one report text. Jackson reads and writes the public field directly, ignores getters and
 * setters, and skips unknown properties in incoming JSON.
 */
package com.zalnero.debugcollector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A debug report sent to the server.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DebugReport {
	public String report;
}
