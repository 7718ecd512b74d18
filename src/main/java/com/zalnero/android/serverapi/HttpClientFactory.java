package com.zalnero.android.serverapi;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * The one request factory every request of the app goes through (the REST API, the OAuth token
 * endpoint, images, the data provider, Overpass and Nominatim).
 * <p>
 * One setting, the system property {@value #SERVER_PROPERTY}, points all of the app's hosts at a
 * single server instead, e.g. a test server on this machine: with it set to
 * http://127.0.0.1:8080, https://api.backend.example/apiv1/users/me/data is sent to
 * http://127.0.0.1:8080/api.backend.example/apiv1/users/me/data.
 */
public class HttpClientFactory {

	public static final String SERVER_PROPERTY = "zalnero.server";

	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	public static final ClientHttpRequestFactory requestfactory = createRequestFactory();

	private static ClientHttpRequestFactory createRequestFactory() {
		final SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
		factory.setReadTimeout(READ_TIMEOUT_MS);
		// streams uploads (pictures) instead of holding them in memory
		factory.setBufferRequestBody(false);
		return new ClientHttpRequestFactory() {
			@Override
			public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
				return factory.createRequest(redirect(uri), httpMethod);
			}
		};
	}

	/** @return the URI on the server the setting names, or the URI itself when it names none */
	static URI redirect(URI uri) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty()) {
			return uri;
		}
		String target = server.replaceAll("/+$", "") + "/" + uri.getHost() + uri.getRawPath()
				+ (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		return URI.create(target);
	}
}
