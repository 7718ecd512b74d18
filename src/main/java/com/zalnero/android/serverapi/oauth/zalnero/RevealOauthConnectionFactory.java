/*
 * Builds Spring Social connections for the provider id in oAuthProviderId, backed by a
 * RevealServiceProvider and a RevealApiAdapter. Both createConnection overrides return
 * RefreshingOAuth2Connection instead of the default connection type, so api calls made through a
 * connection can get their tokens refreshed. One override starts from a fresh access grant; the
 * other restores stored connection data.
 */
package com.zalnero.android.serverapi.oauth.zalnero;

import com.zalnero.android.serverapi.api.RevealAPI;
import com.zalnero.android.serverapi.api.client.AuthorisationChecker;
import com.zalnero.android.serverapi.oauth.springoauthcustomisations.RefreshingOAuth2Connection;

import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionData;
import org.springframework.social.connect.support.OAuth2ConnectionFactory;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.OAuth2ServiceProvider;

public class RevealOauthConnectionFactory
		extends OAuth2ConnectionFactory<RevealAPI>{
	
	public static final String oAuthProviderId="zalnero";

	public RevealOauthConnectionFactory(AuthorisationChecker authorisationChecker
			,String appId,String appSecret
			,String oAuthLoginUrl, String oAuthTokenUrl
			,String revealserver, String overpasserver, String nominatinserver) {
		// Delegates with a null app namespace, which RevealServiceProvider then passes to each
		// RevealAPIImpl it creates.
		this(authorisationChecker, appId,appSecret,null
				,oAuthLoginUrl, oAuthTokenUrl
				,revealserver,overpasserver, nominatinserver);
	}

	public RevealOauthConnectionFactory(AuthorisationChecker authorisationChecker
			, String appId,String appSecret, String appNamespace
			,String oAuthLoginUrl, String oAuthTokenUrl
			,String revealserver, String overpasserver, String nominatinserver) {
		super(oAuthProviderId, 
				new RevealServiceProvider(authorisationChecker
				, appId, appSecret, appNamespace
				, oAuthLoginUrl, oAuthTokenUrl
				, revealserver, overpasserver, nominatinserver),
				new RevealApiAdapter());
	}

	@Override
	public Connection<RevealAPI> createConnection(AccessGrant accessGrant) {
		// The provider user id comes from extractProviderUserId on the grant, and the grant's
		// access token, refresh token and expire time seed the connection.
		return new RefreshingOAuth2Connection<RevealAPI>(getProviderId(), extractProviderUserId(accessGrant), accessGrant.getAccessToken(), accessGrant.getRefreshToken(), accessGrant.getExpireTime(), getOAuth2ServiceProvider(), getApiAdapter());
	}

	@Override
	public Connection<RevealAPI> createConnection(ConnectionData data) {
		return new RefreshingOAuth2Connection<RevealAPI>(data, getOAuth2ServiceProvider(), getApiAdapter());
	}
	
	private OAuth2ServiceProvider<RevealAPI> getOAuth2ServiceProvider() {
		// The cast holds because the constructor always passes a RevealServiceProvider, which
		// extends AbstractOAuth2ServiceProvider.
		return (OAuth2ServiceProvider<RevealAPI>) getServiceProvider();
	}

}
