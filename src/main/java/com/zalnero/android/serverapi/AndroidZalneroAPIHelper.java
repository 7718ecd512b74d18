package com.zalnero.android.serverapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalnero.Constants;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.serverapi.api.RevealAPI;
import com.zalnero.android.serverapi.api.client.AuthorisationChecker;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.serverapi.api.impl.AuthorisationCheckerImpl;
import com.zalnero.android.serverapi.oauth.zalnero.RevealOauthConnectionFactory;
import com.zalnero.android.views.events.MyUserDataLoadedEvent;
import com.zalnero.android.views.events.NewFeaturesGrantedEvent;
import com.zalnero.android.views.events.NewMaxRangeGrantedEvent;
import com.zalnero.generaldatatypes.UserNickname;
import com.zalnero.user.UserData;
import com.zalnero.user.UserDelegatedGrant;
import com.zalnero.user.UserProfile;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionData;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.OAuth2Operations;

/**
 * The app's connection to its server: who is signed in (a registered user, or the app as a client),
 * the stored tokens, and the signed-in user's data and profile, kept in the app's settings.
 */
public class AndroidZalneroAPIHelper {

	public static final String revealserver = "https://api.backend.example/apiv1/";
	static final String oauthAuthorizeUrl = "https://api.backend.example/oauth/authorize";
	static final String oauthTokenUrl = "https://api.backend.example/oauth/token";
	/** the app is a public OAuth client: it has an id and no secret */
	static final String clientId = "zalnero-android";
	static final String clientSecret = "";
	public static final String accountType = "com.zalnero.android";
	static final String syncAuthority = "com.zalnero.android.datasync.provider";

	private static final String PREF_ACCESS_TOKEN = "oauthAccessToken";
	private static final String PREF_REFRESH_TOKEN = "oauthRefreshToken";
	private static final String PREF_EXPIRE_TIME = "oauthExpireTime";
	private static final String PREF_USER_DATA = "userDataJson";
	private static final String PREF_USER_PROFILE = "userProfileJson";
	private static final String PREF_ACCEPTED_INVITATION = "acceptedInvitation";

	private static final AuthorisationTypes[] UNAUTHENTICATED = { AuthorisationTypes.UNAUTHENTICATED };
	private static final AuthorisationTypes[] CLIENT = { AuthorisationTypes.AUTHENTICATED_CLIENT };
	private static final AuthorisationTypes[] USER = { AuthorisationTypes.AUTHENTICATED_CLIENT, AuthorisationTypes.AUTHENTICATED_USER };

	private static SharedPreferences settings;
	private static final AuthorisationChecker authorisationChecker = new AuthorisationCheckerImpl(UNAUTHENTICATED);
	private static RevealOauthConnectionFactory connectionFactory;
	/** the signed-in user's connection, or the app's client connection, or null */
	private static Connection<RevealAPI> connection;
	private static volatile UserData userData;
	private static volatile UserProfile userProfile;
	/** a range the map widened to for this run of the app, beyond the granted one */
	private static int tmpgrantedRange;

	/** thrown while the signed-in user's data has not been loaded (or nobody is signed in) */
	@SuppressWarnings("serial")
	public static class UserDataNotYetLoadedException extends RuntimeException {
		public UserDataNotYetLoadedException() {
			super(MainApplication.getAppContext().getString(R.string.user_data_or_profile_not_yet_loaded));
		}
	}

	/** restores the signed-in user from the settings; makes no network call */
	public static synchronized void init(SharedPreferences preferences) {
		settings = preferences;
		connectionFactory = new RevealOauthConnectionFactory(authorisationChecker, clientId, clientSecret, oauthAuthorizeUrl,
				oauthTokenUrl, revealserver, getOverpassServer(), getNominatimServer());
		connection = null;
		userData = null;
		userProfile = null;
		authorisationChecker.setAuthorisations(UNAUTHENTICATED);
		String accessToken = settings.getString(PREF_ACCESS_TOKEN, null);
		if (accessToken != null) {
			long expireTime = settings.getLong(PREF_EXPIRE_TIME, 0);
			connection = connectionFactory.createConnection(new ConnectionData(RevealOauthConnectionFactory.oAuthProviderId, null,
					null, null, null, accessToken, null, settings.getString(PREF_REFRESH_TOKEN, null),
					expireTime == 0 ? null : expireTime));
			authorisationChecker.setAuthorisations(USER);
			userData = read(PREF_USER_DATA, UserData.class);
			userProfile = read(PREF_USER_PROFILE, UserProfile.class);
		}
	}

	static String getOverpassServer() {
		String interpreter = MainApplication.getAppContext().getString(R.string.overpassinterpreter);
		return interpreter.substring(0, interpreter.lastIndexOf('/') + 1);
	}

	static String getNominatimServer() {
		return MainApplication.getAppContext().getString(R.string.coarselocter);
	}

	/**
	 * @return the API of the signed-in user; without one, the API of the app as a client, whose
	 *         token is asked for on first use
	 * @throws ConnectException when the client token cannot be had
	 */
	public static synchronized RevealAPI getRevealAPI() throws ConnectException {
		if (connection == null) {
			try {
				AccessGrant clientGrant = getRevealOAuthOperations().authenticateClient();
				connection = connectionFactory.createConnection(clientGrant);
				authorisationChecker.setAuthorisations(CLIENT);
			} catch (RuntimeException e) {
				ConnectException failure = new ConnectException("no client token: " + e.getMessage());
				failure.initCause(e);
				throw failure;
			}
		}
		return connection.getApi();
	}

	/** @return the signed-in user's access token, or null */
	public static String getCurrentAccessToken() {
		return settings.getString(PREF_ACCESS_TOKEN, null);
	}

	public static OAuth2Operations getRevealOAuthOperations() {
		return connectionFactory.getOAuthOperations();
	}

	public static AuthorisationChecker getAuthorisationChecker() {
		return authorisationChecker;
	}

	public static boolean isRegisteredUser() {
		return authorisationChecker.hasRoleExceptionless(AuthorisationTypes.AUTHENTICATED_USER);
	}

	public static UserData getUserData() {
		UserData data = userData;
		if (data == null) {
			throw new UserDataNotYetLoadedException();
		}
		return data;
	}

	/**
	 * Signs in the user the grant belongs to: keeps the tokens, loads the user's data and profile,
	 * adds the app account and tells the app.
	 */
	public static void registerAuthenticatedConnection(AccessGrant accessGrant) throws ConnectException {
		synchronized (AndroidZalneroAPIHelper.class) {
			connection = connectionFactory.createConnection(accessGrant);
			authorisationChecker.setAuthorisations(USER);
			storeRefreshedAccessGrant(accessGrant);
		}
		storeUserData(getRevealAPI().getUserAPI().getMyUserData(null));
		getAndStoreUserProfile();
		saveInUserprofiles(userData.userNickName);
		MainApplication.eventbus.post(new MyUserDataLoadedEvent(userData, userProfile));
	}

	public static void storeRefreshedAccessGrant(AccessGrant accessGrant) {
		settings.edit().putString(PREF_ACCESS_TOKEN, accessGrant.getAccessToken())
				.putString(PREF_REFRESH_TOKEN, accessGrant.getRefreshToken())
				.putLong(PREF_EXPIRE_TIME, accessGrant.getExpireTime() == null ? 0 : accessGrant.getExpireTime()).commit();
	}

	/**
	 * Signs the user out: forgets the tokens, the user's data and profile and the app account.
	 *
	 * @return no grant: none is valid any more
	 */
	public static synchronized AccessGrant logout() {
		UserData old = userData;
		settings.edit().remove(PREF_ACCESS_TOKEN).remove(PREF_REFRESH_TOKEN).remove(PREF_EXPIRE_TIME).remove(PREF_USER_DATA)
				.remove(PREF_USER_PROFILE).commit();
		connection = null;
		userData = null;
		userProfile = null;
		authorisationChecker.setAuthorisations(UNAUTHENTICATED);
		if (old != null && old.userNickName != null) {
			AccountManager.get(MainApplication.getAppContext())
					.removeAccountExplicitly(new Account(old.userNickName.uniqueNickName, accountType));
		}
		return null;
	}

	/** @return the signed-in user's profile as the server has it, or null without connection */
	public static UserProfile getAndStoreUserProfile() {
		try {
			UserProfile profile = getRevealAPI().getUserAPI().getMyUserProfile();
			userProfile = profile;
			write(PREF_USER_PROFILE, profile);
			return profile;
		} catch (ConnectException e) {
			Log.w("AndroidZalneroAPIHelper", "profile not loaded", e);
			return null;
		}
	}

	/** keeps the user as the app account, whose uploads the account's sync sends */
	public static void saveInUserprofiles(UserNickname nickname) {
		Account account = new Account(nickname.uniqueNickName, accountType);
		AccountManager.get(MainApplication.getAppContext()).addAccountExplicitly(account, null, null);
		ContentResolver.setIsSyncable(account, syncAuthority, 1);
	}

	/**
	 * Asks the server for newer user data and profile; new features and a larger range are
	 * announced.
	 */
	public static void checkIfnewUserProfileAndDataIsAvailable() throws ConnectException {
		UserData old = userData;
		UserData fresh = getRevealAPI().getUserAPI().getMyUserData(null);
		storeUserData(fresh);
		getAndStoreUserProfile();
		if (old == null || !sameFeatures(old, fresh)) {
			MainApplication.eventbus.post(new NewFeaturesGrantedEvent());
		}
		if (old == null || fresh.grantedMaxQueryRange > old.grantedMaxQueryRange) {
			NewMaxRangeGrantedEvent event = new NewMaxRangeGrantedEvent();
			event.newMaxGrantedRange = fresh.grantedMaxQueryRange;
			MainApplication.eventbus.post(event);
		}
		MainApplication.eventbus.post(new MyUserDataLoadedEvent(userData, userProfile));
	}

	private static boolean sameFeatures(UserData a, UserData b) {
		return a.features == null ? b.features == null : b.features != null && a.features.containsAll(b.features)
				&& b.features.containsAll(a.features);
	}

	/**
	 * A registered user accepts the invitation at once; for anyone else it is kept until the
	 * registration (see getacceptedInvitation).
	 *
	 * @return whether the server accepted it
	 */
	public static boolean acceptInvitation(String inviterUniqueNickname) {
		if (!isRegisteredUser()) {
			settings.edit().putString(PREF_ACCEPTED_INVITATION, inviterUniqueNickname).commit();
			return false;
		}
		boolean accepted;
		try {
			accepted = getRevealAPI().getUserAPI().acceptInvitation(inviterUniqueNickname);
		} catch (ConnectException e) {
			return false;
		}
		if (accepted) {
			settings.edit().remove(PREF_ACCEPTED_INVITATION).commit();
		}
		return accepted;
	}

	/** @return the inviter whose invitation was accepted before registering, or null */
	public static String getacceptedInvitation() {
		return settings.getString(PREF_ACCEPTED_INVITATION, null);
	}

	/** grants (or withdraws) the web map of the user's stapps, on the server and in the user data */
	public static boolean setWebMapGrantForCurrentUser(boolean enabled) {
		boolean success;
		try {
			success = getRevealAPI().getUserAPI().setPUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB(enabled);
		} catch (ConnectException e) {
			return false;
		}
		UserData data = userData;
		if (success && data != null) {
			if (data.userDelegatedGrants == null) {
				data.userDelegatedGrants = new ArrayList<UserDelegatedGrant>();
			}
			UserDelegatedGrant grant = null;
			for (UserDelegatedGrant g : data.userDelegatedGrants) {
				if (g.grantName.equals(UserDelegatedGrant.PUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB.grantName)) {
					grant = g;
				}
			}
			if (grant == null) {
				grant = new UserDelegatedGrant(UserDelegatedGrant.PUBLIC_VIEW_USER_WORLDANNOTATIONS_IN_WEB.grantName, enabled, "");
				data.userDelegatedGrants.add(grant);
			}
			grant.isAllowed = enabled;
			storeUserData(data);
		}
		return success;
	}

	/** @return the largest search range the user may use, or the map's temporary range if larger */
	public static int getMaxGrantedRange() {
		UserData data = userData;
		int granted = isRegisteredUser() && data != null ? data.grantedMaxQueryRange : Constants.maxRangeDefault;
		return Math.max(granted, tmpgrantedRange);
	}

	public static void setTmpgrantedRange(int range) {
		tmpgrantedRange = range;
	}

	public static boolean setNewMaxGrantedRange(int range) {
		UserData data = userData;
		if (data == null) {
			return false;
		}
		data.grantedMaxQueryRange = range;
		storeUserData(data);
		return true;
	}

	/** takes the range only from user data newer than the one held */
	public static boolean setNewMaxGrantedRange(int range, long userDataUpdateDate) {
		UserData data = userData;
		if (data == null || (data.latestChangeDate != null && userDataUpdateDate <= data.latestChangeDate.getTime())) {
			return false;
		}
		data.latestChangeDate = new Date(userDataUpdateDate);
		return setNewMaxGrantedRange(range);
	}

	private static void storeUserData(UserData data) {
		userData = data;
		write(PREF_USER_DATA, data);
	}

	private static void write(String key, Object value) {
		try {
			settings.edit().putString(key, MainApplication.objMapper.writeValueAsString(value)).commit();
		} catch (Exception e) {
			Log.e("AndroidZalneroAPIHelper", "cannot store " + key, e);
		}
	}

	private static <T> T read(String key, Class<T> type) {
		String json = settings.getString(key, null);
		try {
			return json == null ? null : MainApplication.objMapper.readValue(json, type);
		} catch (Exception e) {
			Log.e("AndroidZalneroAPIHelper", "cannot read " + key, e);
			return null;
		}
	}
}
