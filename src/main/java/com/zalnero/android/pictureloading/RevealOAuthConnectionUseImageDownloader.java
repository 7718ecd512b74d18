/*
 * Image downloader for Universal Image Loader that fetches network images through an authorised
 * GET request from the API helper. The URL is rebuilt as a URI, and the request is retried when it
 * throws.
 */
package com.zalnero.android.pictureloading;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;

public class RevealOAuthConnectionUseImageDownloader extends BaseImageDownloader {

	/**
	 * Counts retries after the first attempt. With 2, the counter reaches 1 and 2 and the loop
	 * goes on; at 3 it exceeds the limit, so there are three attempts before the IOException.
	 */
	private static int maxretries = 2;
	
	public RevealOAuthConnectionUseImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		URI uri = null;
		try {
			URL url = new URL(imageUri);
			// The multi-argument URI constructor quotes illegal characters such as spaces in the
			// path instead of rejecting them, as new URI(imageUri) would.
			uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			boolean finished = false;
			int actualretries = 0;
			ClientHttpResponse response = null;
			while(!finished){
				try{
					ClientHttpRequest request = AndroidZalneroAPIHelper.getRevealAPI().createAuthorisedHttpRequest(uri, HttpMethod.GET);
					response = request.execute();
					finished = true;
				}catch(Exception exception){
					actualretries++;
					if (actualretries > maxretries) {
						finished = true;
						throw new IOException();
					}
				}
			}
			
			// A malformed URI is printed and ends at the final return null instead of throwing.
			return (response == null) ? null : response.getBody();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}


}
