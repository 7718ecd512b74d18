/*
 * Makes each request ask for gzip. When the response's Content-Encoding names gzip, it hands back
 * a view of that response whose body is decompressed and whose headers no longer describe
 * compression. Any other response is returned unchanged.
 */
package com.zalnero.android.serverapi.api.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Asks the server for gzip-compressed responses and unpacks those that come compressed.
 */
public class HttpGzipClientInterceptor implements ClientHttpRequestInterceptor {

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException {
		// Set before `execute` so that the header is part of the request actually sent.
		request.getHeaders().set(HttpHeaders.ACCEPT_ENCODING, "gzip");
		final ClientHttpResponse response = execution.execute(request, body);
		String encoding = response.getHeaders().getFirst(HttpHeaders.CONTENT_ENCODING);
		// Matched case-insensitively and by containment, so values such as "GZIP" or "x-gzip" also
		// count.
		if (encoding == null || !encoding.toLowerCase().contains("gzip")) {
			return response;
		}
		return new ClientHttpResponse() {
			private InputStream unpacked;

			@Override
			public InputStream getBody() throws IOException {
				// Created once and cached, so every call returns the same stream and a second call
				// never re-reads the gzip header from a partly consumed body.
				if (unpacked == null) {
					unpacked = new GZIPInputStream(response.getBody());
				}
				return unpacked;
			}

			@Override
			public HttpHeaders getHeaders() {
				HttpHeaders headers = new HttpHeaders();
				headers.putAll(response.getHeaders());
				// These two headers describe the compressed bytes, not the unpacked body this view
				// returns. They are dropped from a copy, so the wrapped response's own headers
				// stay unchanged.
				headers.remove(HttpHeaders.CONTENT_ENCODING);
				headers.remove(HttpHeaders.CONTENT_LENGTH);
				return headers;
			}

			@Override
			public HttpStatus getStatusCode() throws IOException {
				return response.getStatusCode();
			}

			@Override
			public int getRawStatusCode() throws IOException {
				return response.getRawStatusCode();
			}

			@Override
			public String getStatusText() throws IOException {
				return response.getStatusText();
			}

			@Override
			public void close() {
				response.close();
			}
		};
	}
}
