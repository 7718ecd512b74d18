package com.zalnero.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.generaldatatypes.EVisibility;
import com.zalnero.generaldatatypes.Score;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.generaldatatypes.UserNickname;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Jackson maps the public fields directly and skips unknown JSON properties.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile {
	
	public UserProfile() {
	}
	
	public UserProfile(final UserNickname userNickName, final String userId) {
		this.userId=userId;
		this.userNickName=userNickName;
	}
	
	//basic public properties
	public String id;
	public String userId;
	public String shortBio;
						  
	//awards
	public List<Award> awards;
	public List<Score>  scores;
	public List<Tag>  tags;
	public UserNickname userNickName;
	public Map<String,UserProfileProperty<String>> properties;
	
	// clears the internal ids and the private properties on this instance and returns it
	public UserProfile getStrippedPublicProfile() {
		// The caller's own object loses both ids and its private properties. Other fields are
		// returned unfiltered.
		this.id = null;
		this.userId = null;
		if (properties != null) {
			for (Iterator<UserProfileProperty<String>> it = properties.values().iterator(); it.hasNext();) {
				if (it.next().visible == EVisibility.PRIVATE) {
					it.remove();
				}
			}
		}
		return this;
	}
	
	public static class UserProfileProperty<T> {
		public EVisibility visible;
		public T value;
	}
	
}
