/*
 * Extends Spring Social's OAuth 2 API binding so that its RestTemplate sends a bearer token that
 * can be replaced at runtime. The constructor gives the token to the base class and installs the
 * shared request factory from HttpClientFactory. updateAccessGrant rebuilds the interceptor list
 * with a fresh token interceptor, records the new token and then calls the subclass hook
 * onAccessGrantRefresh.
 */
package com.zalnero.android.serverapi.oauth.springoauthcustomisations;

import com.zalnero.android.serverapi.HttpClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.social.oauth2.AbstractOAuth2ApiBinding;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.web.client.RestTemplate;

/**
 * Customisation of {@link AbstractOAuth2ApiBinding} to ensure there is only one instance (
 * {@link OauthAccessTokenTakker}) of the {@link ClientHttpRequestInterceptor} which handles the
 * Access Token.
 */
public abstract class CustomAbstractOAuth2ApiBinding extends AbstractOAuth2ApiBinding {

	/**
	 * Holds the constructor's token until updateAccessGrant replaces it; the no-argument
	 * constructor leaves it null.
	 */
	protected String currentAccessToken;

	/**
	 * Runs after each grant swap, once the RestTemplate lock is released but still under this
	 * binding's monitor.
	 */
	public abstract void onAccessGrantRefresh(AccessGrant accessGrant);

	public CustomAbstractOAuth2ApiBinding(String accessToken) {
		super(accessToken);
		this.currentAccessToken = accessToken;
		writeRequestFactory(this, getRestTemplate(),
				HttpClientFactory.requestfactory);
	}

	public CustomAbstractOAuth2ApiBinding() {
	}

	public synchronized void updateAccessGrant(AccessGrant accessGrant) {
		// Locking both this binding and its RestTemplate keeps two concurrent refreshes from
		// interleaving their list rebuilds.
		synchronized (getRestTemplate()) {
			List<ClientHttpRequestInterceptor> interceptors = readInterceptors(this, this.getRestTemplate());

			List<ClientHttpRequestInterceptor> interceptorsnew = new ArrayList<ClientHttpRequestInterceptor>();
			// The new token interceptor goes first, so it runs before every interceptor kept from
			// the old list.
			interceptorsnew.add(new OauthAccessTokenTakker(accessGrant));

			// Drop any previous token interceptors so only the new one remains
			for (ClientHttpRequestInterceptor interceptor : interceptors) {
				// Matching on class-name substrings removes both the base class's token
				// interceptor and any earlier OauthAccessTokenTakker; for example
				// [OAuth2RequestInterceptor, X] becomes [OauthAccessTokenTakker, X].
				if (!interceptor.getClass().getName()
						.contains("OAuth2RequestInterceptor")) {
					if (!interceptor.getClass().getName()
							.contains("OauthAccessTokenTakker")) {

						interceptorsnew.add(interceptor);

					}

				}

			}

			readInterceptors(this, getRestTemplate()).clear();
			writeInterceptors(this, this.getRestTemplate(), interceptorsnew);

			// Updated inside the template lock so the stored token matches the interceptor now
			// installed.
			currentAccessToken = accessGrant.getAccessToken();
		}
		onAccessGrantRefresh(accessGrant);
	}
	/************************************************************************************/
	private static final void writeRequestFactory(CustomAbstractOAuth2ApiBinding obj, RestTemplate restTemplate, ClientHttpRequestFactory requestFactory){
		restTemplate.setRequestFactory(requestFactory);
	}

	private static final List readInterceptors(CustomAbstractOAuth2ApiBinding obj, RestTemplate restTemplate){
		return restTemplate.getInterceptors();
	}

	private static final void writeInterceptors(CustomAbstractOAuth2ApiBinding obj, RestTemplate restTemplate, List interceptors){
		restTemplate.setInterceptors(interceptors);
	}
	/************************************************************************************/


	/**
	 * Returns the current OAuth 2 <code>access_token</code> used to sign API requests.
	 * @return the access_token
	 */
	public String getCurrentAccessToken() {
		return currentAccessToken;
	}

	/************************************************************************************/
	private static class OauthAccessTokenTakker implements
			ClientHttpRequestInterceptor {

		/**
		 * Fixed per interceptor; a new grant installs a new interceptor instead of changing this
		 * one.
		 */
		private AccessGrant accessGrant;

		public OauthAccessTokenTakker(AccessGrant accessGrant) {
			this.accessGrant = accessGrant;
		}

		@Override
		public ClientHttpResponse intercept(HttpRequest request, byte[] body,
				ClientHttpRequestExecution execution) throws IOException {
			HttpRequestWrapper wrapper = new HttpRequestWrapper(request);
			HttpHeaders headers = wrapper.getHeaders();

			// HttpHeaders.add appends, so an existing Authorization value stays and this one is
			// added beside it, as "Bearer abc" for token abc.
			headers.add("Authorization",
					"Bearer " + accessGrant.getAccessToken());
			return execution.execute(wrapper, body);
		}
	}
}
