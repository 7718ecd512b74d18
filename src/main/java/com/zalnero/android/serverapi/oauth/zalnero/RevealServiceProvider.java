/*
 * Creates RevealAPIImpl instances for the Reveal OAuth provider. Token operations go through a
 * CustomAPIOAuth2OperationsTemplate built from the app id, secret and OAuth URLs.
 */
package com.zalnero.android.serverapi.oauth.zalnero;

import com.zalnero.android.serverapi.api.RevealAPI;
import com.zalnero.android.serverapi.api.client.AuthorisationChecker;
import com.zalnero.android.serverapi.api.impl.RevealAPIImpl;
import com.zalnero.android.serverapi.oauth.springoauthcustomisations.CustomAPIOAuth2OperationsTemplate;

import org.springframework.social.oauth2.AbstractOAuth2ServiceProvider;

public class RevealServiceProvider
	extends AbstractOAuth2ServiceProvider<RevealAPI>{

	private String appNamespace;
	private String revealserver;
	private String nominatinserver;
	private String overpasserver;
	
	AuthorisationChecker authorisationChecker;

	public RevealServiceProvider(AuthorisationChecker authorisationChecker
			, String appId,	String  appSecret, String appNamespace
			, String oauthserver, String oauthTokenUrl
			, String revealserver, String overpasserver, String nominatinserver) {
		// Passing the template to super exposes it through getOAuthOperations, which
		// RefreshingOAuth2Connection casts to CustomAPIOAuth2OperationsTemplate when refreshing.
		super(new CustomAPIOAuth2OperationsTemplate(appId, appSecret, oauthserver, oauthTokenUrl));
		this.appNamespace = appNamespace;
		this.revealserver=revealserver;
		this.nominatinserver=nominatinserver;
		this.overpasserver=overpasserver;
		this.authorisationChecker=authorisationChecker;
	}

	@Override
	public RevealAPI getApi(String accessToken) {
		// Each call builds a new api bound to the given token and the stored server addresses.
		// RefreshingOAuth2Connection.refresh calls this again to rebind the api after a refresh.
		return new RevealAPIImpl(authorisationChecker, accessToken, this.appNamespace,
				revealserver, overpasserver, nominatinserver);
	}
}
