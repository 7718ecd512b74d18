/*
 * Models a permission a user delegates to the service, with a name, an allowed flag and a string
 * of extension parameters, plus a static catalog of the known grants. Grants arriving from outside
 * are checked against that catalog by name. Jackson ignores the extension validator, so a
 * deserialized grant never carries one, and the catalog entry's validator is what judges the
 * extension.
 */
package com.zalnero.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDelegatedGrant {
	@JsonIgnore
	private ExtensionValidator extensionValidator;
	
	private static interface ExtensionValidator {
		public boolean isExtensionValid(String extensionData);
	};

	public static UserDelegatedGrant PUBLIC_MY_LAST_POSITIONS_TRACKING = new UserDelegatedGrant("PUBLIC_MY_LAST_POSITIONS_TRACKING", true, "");
	public static UserDelegatedGrant PUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB = new UserDelegatedGrant("PUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB", true, "");
	/**
	 * Only this grant has a validator. Its pattern is anchored at both ends, so find() accepts
	 * only the whole string: {"precision":"500"} passes, while {"precision":"abc"} or added spaces
	 * fail.
	 */
	public static UserDelegatedGrant PUBLIC_VIEW_USER_LAST_LOCATION_IN_WEB = new UserDelegatedGrant("PUBLIC_VIEW_USER_LAST_LOCATION_IN_WEB", true, "{\"precision\":\"1000\"}")
		.setExtensionValidator(new ExtensionValidator() {
			@Override
			public boolean isExtensionValid(final String extensionData) {
				final Pattern p = Pattern.compile("^\\{\"precision\":\"\\d+\"\\}$");
				final Matcher m = p.matcher(extensionData);
				return m.find();
			}
		});
	
	/**
	 * Lists every grant that isGrantExistingAndValid recognises; a new constant must be added here
	 * to be accepted.
	 */
	public static UserDelegatedGrant[] allGrants = new UserDelegatedGrant[]{PUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB, PUBLIC_VIEW_USER_LAST_LOCATION_IN_WEB, PUBLIC_MY_LAST_POSITIONS_TRACKING};
	
	public UserDelegatedGrant(final String grantName, final boolean isAllowed, final String extension) {
		super();
		this.grantName = grantName;
		this.isAllowed = isAllowed;
		this.extension = extension;
	}
	
	/**
	 * Setters change this instance and return it so calls can chain, as in the location grant
	 * above.
	 */
	public UserDelegatedGrant setIsAllowed(final boolean isAllowed) {
		this.isAllowed = isAllowed;
		return this;
	}
	
	public UserDelegatedGrant setExtension(final String extension) {
		this.extension = extension;
		return this;
	}
	
	public UserDelegatedGrant setExtensionValidator(final ExtensionValidator extensionValidator) {
		this.extensionValidator = extensionValidator;
		return this;
	}
	
	public UserDelegatedGrant() {
		super();
	}
	
	/**
	 * unique grant name
	 */
	public String grantName;

	
	/**
	 * whether service has grant
	 */
	public boolean isAllowed;

	/**
	 * grant extension parameters, e.g. a precision.
	 */
	public String extension;

	// a grant is valid if it is known and its extension is accepted by the known grant's validator,
	// or it has no validator and an empty extension
	public static boolean isGrantExistingAndValid(final UserDelegatedGrant grantToCheck) {
		// The first catalog entry with an equal name decides the result; an unknown or null name
		// falls through to false.
		for (final UserDelegatedGrant ug : allGrants) {
			if (ug.grantName.equals(grantToCheck.grantName)) {
				
				return (ug.extensionValidator == null && (grantToCheck.extension==null || grantToCheck.extension.equals(""))) || (ug.extensionValidator != null && ug.extensionValidator.isExtensionValid(grantToCheck.extension));
			}
		}
		return false;
	}
}
