/*
 * Carries one visibility scope as JSON; Jackson binds the field directly and skips unknown
 * properties.
 */
package com.zalnero.worldannotation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Who may see a WorldAnnotation.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrivacySettings {
	/**
	 * Jackson reads and writes these constants by name, so renaming one changes the JSON form.
	 */
	public enum PrivacyVisibiltyScope {
		PUBLIC, PRIVATE
	}

	public PrivacyVisibiltyScope scope;
}
