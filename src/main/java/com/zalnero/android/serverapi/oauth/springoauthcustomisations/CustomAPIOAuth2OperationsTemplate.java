/*
 * Obtains and renews OAuth2 access grants from one token endpoint by extending the Spring Social
 * OAuth2Template. The inherited flow goes through createRestTemplate and postForAccessGrant. The
 * refresh, client-credential and password methods build their own requests and send them through a
 * second RestTemplate held in oauthOnlyRestTemplate. Those methods read the reply as a JSON string
 * and turn it into an AccessGrant through createAccessGrantFromUriFragment. Most network calls are
 * retried up to MAX_TRIES attempts with a 1500 ms pause between them, and the refresh-token
 * variant can log the user out instead of failing.
 */
package com.zalnero.android.serverapi.oauth.springoauthcustomisations;

import android.os.SystemClock;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.HttpClientFactory;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.OAuth2Template;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CustomAPIOAuth2OperationsTemplate extends OAuth2Template{
	/**
	 * Template for the hand-built token requests; string, byte-array and Jackson JSON converters
	 * are added to its converter list, so replies can be read as a String.
	 */
	private RestTemplate oauthOnlyRestTemplate;
	/**
	 * Copies of the constructor arguments, kept because the hand-built requests below put them
	 * into the URL or the form.
	 */
	private String accessTokenUrl, clientId, clientSecret;
	/**
	 * Total attempts per retried request, counting the first. On the fourth consecutive
	 * RestClientException it is rethrown; before that the thread sleeps 1500 ms, so a request that
	 * keeps failing blocks for 4.5 s of sleep plus the four request times.
	 */
	int MAX_TRIES = 4;
	
	public CustomAPIOAuth2OperationsTemplate(String clientId, String clientSecret,
			String authorizeUrl, String accessTokenUrl) {
		super(clientId, clientSecret,authorizeUrl, accessTokenUrl);
		this.accessTokenUrl = accessTokenUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		// Makes the inherited flow send client_id and client_secret as request parameters rather
		// than in an authorization header.
		setUseParametersForClientAuthentication(true);
		
		StringHttpMessageConverter stringConverter = new StringHttpMessageConverter();

		oauthOnlyRestTemplate = new RestTemplate(HttpClientFactory.requestfactory);
		oauthOnlyRestTemplate.getMessageConverters().add(stringConverter);
		
		ByteArrayHttpMessageConverter bconverter = new ByteArrayHttpMessageConverter();
		oauthOnlyRestTemplate.getMessageConverters().add(bconverter);
		
		MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        // Unknown enum values in JSON become null instead of failing deserialization.
        converter.getObjectMapper().enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);
        
        oauthOnlyRestTemplate.getMessageConverters().add(converter);
	}
	
	/**
	 * Uses a form message converter that accepts any content type for reading.
	 */
	@Override
	protected RestTemplate createRestTemplate() {
		RestTemplate restTemplate = new RestTemplate(HttpClientFactory.requestfactory);
		// canRead returns true for any class and media type, so the token reply is parsed as a
		// form into a MultiValueMap whatever content type the server declares.
		FormHttpMessageConverter messageConverter = new FormHttpMessageConverter() {			
			@Override
			public boolean canRead(Class<?> clazz, MediaType mediaType) {
				return true;
			}						
		};
		// Replaces the whole converter list with this single converter.
		restTemplate.setMessageConverters(Collections.singletonList(messageConverter));
		return restTemplate;
	}

	/**
	 * Retries the request multiple times before giving up.
	 */
	@Override	
	protected AccessGrant postForAccessGrant(String accessTokenUrl, MultiValueMap<String, String> parameters) {
		MultiValueMap<String, String> response = null;
		boolean success = false;
		int i = 0;
		// The loop ends either on the first successful POST or by rethrowing on the MAX_TRIES-th
		// failure; with MAX_TRIES at 4 that is at most four POSTs and three sleeps.
		while(!success) {
			try {
				response =  getRestTemplate().postForObject(accessTokenUrl, parameters, MultiValueMap.class);
				success = true;
			} catch(RestClientException e) {
				i++;
				if(i == MAX_TRIES)
					throw e;
				else
					SystemClock.sleep(1500);
			}			
		}

		// A missing expires field gives a null expiry; a non-numeric value makes Long.valueOf
		// throw NumberFormatException, which is not caught here. The grant built below has no
		// scope and no refresh token.
		String expiresString = (String) response.getFirst("expires");
		Long expiresIn = expiresString != null ? Long.valueOf(expiresString) : null;		
			
		return new AccessGrant((String) response.getFirst("access_token"), null, null, expiresIn);
	}
	
	public AccessGrant refreshAccessToken(AccessGrant currentgrant) {
		// Parameters are appended to the query unencoded, in the order client_id, client_secret,
		// refresh_token, grant_type; client_id and client_secret are skipped when null or empty,
		// and refresh_token only when null.
		String url = accessTokenUrl + "?";
		if(clientId != null && clientId.equals("") == false)
			url += "client_id=" + clientId;

		if(clientSecret != null && clientSecret.equals("") == false)
			url += "&client_secret=" + clientSecret;
		
		if(currentgrant != null && currentgrant.getRefreshToken() != null)
			url += "&refresh_token=" + currentgrant.getRefreshToken();

		url += "&grant_type=refresh_token";

		String response = "";
		boolean success = false;
		int i = 0;
		while(!success) {
			try {
				// The same URL string is also posted as the body; the reply is read as a String
				// and parsed as JSON.
				response =  oauthOnlyRestTemplate.postForObject(url, new String(url), String.class);
				success = true;
			} catch(RestClientException e) {
				i++;
				if(i == MAX_TRIES)
					throw e;
				else
					SystemClock.sleep(1500);
			}			
		}			

		// Returns null when the reply has no access_token or is not valid JSON.
		return createAccessGrantFromUriFragment(response);
	}

	@Override
	public AccessGrant authenticateClient() {
		// Delegates with a null scope; the overload does not use the scope argument.
		return authenticateClient(null);
	}

	@Override
	public AccessGrant authenticateClient(String scope) {
		// Only null is checked here, so an empty clientId still adds client_id= to the query.
		String url = "";
		if(clientId != null)
			url += "client_id=" + clientId;
		
		if(clientSecret != null)
			url += "&client_secret=" + clientSecret;

		url += "&grant_type=client_credentials";		

		// Single attempt with no retry: any RestClientException goes straight to the caller.
		String response =  oauthOnlyRestTemplate.postForObject(accessTokenUrl + "?" + url, new String(accessTokenUrl + "?" + url), String.class);

		return createAccessGrantFromUriFragment(response);
	}

	@Override
	public AccessGrant exchangeCredentialsForAccess(String username, String password,
			MultiValueMap<String, String> params) {
		
		// client_id and client_secret are added only when non-null and non-empty; username and
		// password are added as given.
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		if(clientId != null && clientId.equals("") == false)
			form.add("client_id", clientId);
		
		if(clientSecret != null && clientSecret.equals("") == false)
			form.add("client_secret", clientSecret);
		
		// The credentials go in the form body of the POST, not in the URL; params is not used.
		form.add("username", username);
		form.add("password", password);
		form.add("grant_type", "password");

		String response = "";
		boolean success = false;
		int i = 0;
		while(!success) {
			try {
				response =  oauthOnlyRestTemplate.postForObject(accessTokenUrl, form, String.class);
				success = true;
			} catch(RestClientException e) {
				i++;
				if(i == MAX_TRIES)
					throw e;
				else
					SystemClock.sleep(1500);
			}			
		}			

		return createAccessGrantFromUriFragment(response);
	}
	
	/**
	 * Retries the request multiple times; logs the user out if the server finally rejects the refresh token.
	 */
	public synchronized AccessGrant refreshAccessTokenByRefreshToken(String refreshToken) {
		// Because grant_type comes first, every later parameter can safely start with &. Each
		// value is URL-encoded through encodeParam, so characters such as & or = in a token cannot
		// split the query.
		String url = accessTokenUrl + "?";
		
		url += "grant_type=refresh_token";
		
		if(clientId != null && clientId.equals("") == false)
			url += "&client_id=" + encodeParam(clientId);
		
		if(refreshToken != null && refreshToken.equals("") == false)
		    url += "&refresh_token=" + encodeParam(refreshToken);
		
		if(clientSecret != null && clientSecret.equals("") == false)
		    url += "&client_secret=" + encodeParam(clientSecret);

		String response = "";
		
		boolean success = false;
		int i = 0;
		while(!success) {
			try {
				// Passing a URI rather than a String stops RestTemplate from treating the URL as a
				// template and encoding the already-encoded query a second time.
				response =  oauthOnlyRestTemplate.postForObject(URI.create(url), new String(url), String.class);
				success = true;
			} catch(RestClientException e) {
				i++;
				if(i == MAX_TRIES) {
					
					//We do not want to logout the user because of connection problems.
					if(e instanceof HttpClientErrorException &&
						((HttpClientErrorException)e).getMessage() != null &&
						(((HttpClientErrorException)e).getMessage().contains("400") ||
						((HttpClientErrorException)e).getMessage().contains("401") ||
						((HttpClientErrorException)e).getMessage().contains("402") ||
						((HttpClientErrorException)e).getMessage().contains("403")) )
							return AndroidZalneroAPIHelper.logout();
					
					// Earlier 4xx failures are still retried, so only the exception from the last
					// attempt is checked for logout; anything else is rethrown here.
					throw e;
				}
				else
					SystemClock.sleep(1500);
			}			
		}	

		return createAccessGrantFromUriFragment(response);	
	}		
	
	/**
	 * UTF-8 is a charset every Java platform must support, so the checked exception is wrapped
	 * rather than declared. URLEncoder uses form encoding, so a space becomes +.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch(UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Initializes a new {@link AccessGrant} from the JSON token response of the authorization server.
	 * Returns null if the response is null, cannot be parsed or contains no access token.
	 * @param accessTokenResponse the JSON token response
	 * @return an AccessGrant object, or null
	 */
	private AccessGrant createAccessGrantFromUriFragment(String accessTokenResponse) {
		try  {
			// Stays null when the response has no expires_in.
			Long expiresIn = null;				
			if(accessTokenResponse == null)
				return null;
			
			// Malformed text throws JSONException, which is printed and leads to a null result.
			JSONObject obj = new JSONObject(accessTokenResponse);
			
			// Example: {"access_token":"a"} gives a grant holding only the access token, and any
			// expires_in or scope is ignored in this branch.
			// {"access_token":"a","refresh_token":"r","expires_in":3600} gives a grant with
			// refresh token r and an expiry of 3600. A reply without access_token gives null.
			if(obj.has("refresh_token") == false && obj.has("access_token")) {
				// toString converts a non-string token value as well, where getString is used in
				// the other branch.
				return new AccessGrant(obj.get("access_token").toString());
			} else 
				if(obj.has("access_token") && obj.has("refresh_token")) {					
					String accessToken = obj.getString("access_token");
					String refreshToken = obj.getString("refresh_token");
					// Scope is optional and stays null when it is missing.
					String scope = obj.optString("scope", null);
					
					if(obj.has("expires_in"))
						expiresIn = obj.getLong("expires_in");
							
					return new AccessGrant(accessToken, scope, refreshToken, expiresIn);
				} else
					return null;				
		} catch(JSONException e) {
			// The exception is not rethrown; execution falls through to the final return null.
			e.printStackTrace();
		}			
		
		return null;
	}
}
