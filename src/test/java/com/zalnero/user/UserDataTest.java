package com.zalnero.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalnero.generaldatatypes.EVisibility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

public class UserDataTest {

	@Test
	public void nicknamesAreTransliteratedIntoUrlCompliantNames() throws Exception {
		assertEquals("zoe.b.muller", UserData.generateURLCompliantTranslitString("  Zoë  B. Müller "));
		assertEquals("beijing", UserData.generateURLCompliantTranslitString("北京").replace(".", ""));

		UserData.UserCreationData data = UserData.generateUserCreationData("anna@example.com", "Änne Lee", "secret");
		assertEquals("anne.lee", data.fqNickName);
		UserData.assertUserCreationDataValid(data);
		try {
			UserData.assertUserCreationDataValid(UserData.generateUserCreationData("not-a-mail", "Anna", "secret"));
			fail("an invalid e-mail passed");
		} catch (UserData.InvalidUserCreationDataException expected) {
		}
	}

	@Test
	public void thePublicProfileLeavesOutThePrivateProperties() {
		UserProfile profile = new UserProfile();
		profile.properties = new HashMap<String, UserProfile.UserProfileProperty<String>>();
		for (EVisibility visibility : EVisibility.values()) {
			UserProfile.UserProfileProperty<String> property = new UserProfile.UserProfileProperty<String>();
			property.visible = visibility;
			property.value = visibility.name();
			profile.properties.put(visibility.name(), property);
		}
		assertEquals(new HashSet<String>(Arrays.asList("PUBLIC", "FRIENDS")),
				profile.getStrippedPublicProfile().properties.keySet());
	}
}
