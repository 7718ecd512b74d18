/*
 * Turns a place name into addresses, and a position into at most one address, with GET requests to
 * a Nominatim server whose base URL comes from a string resource. Both lookups go through get,
 * which adds the user agent as the email parameter and turns request failures into IOException.
 * JSON errors are also rethrown as IOException, so callers handle one exception type. toAddress
 * maps each result object to an Address.
 */
package com.zalnero.android.views.poststapp;

import android.content.Context;
import android.location.Address;

import com.zalnero.android.R;
import com.zalnero.android.serverapi.HttpClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * A geocoder asking OpenStreetMap's Nominatim: addresses for a name, and addresses near a position.
 */
public class GeocoderNominatim {

	private final String server;
	private final String userAgent;
	/**
	 * One template, built on the app's request factory, serves every lookup.
	 */
	private final RestTemplate restTemplate = new RestTemplate(HttpClientFactory.requestfactory);

	public GeocoderNominatim(Context context, String userAgent) {
		this.server = context.getString(R.string.coarselocter);
		this.userAgent = userAgent;
	}

	public List<Address> getFromLocationName(String name, int maxResults) throws IOException {
		try {
			// RestTemplate fills {q} and {limit} in order from the arguments and encodes them, so
			// a name containing spaces or '&' stays inside q.
			JSONArray results = new JSONArray(get(server + "search?format=json&addressdetails=1&q={q}&limit={limit}", name, maxResults));
			List<Address> addresses = new ArrayList<Address>(results.length());
			for (int i = 0; i < results.length(); i++) {
				addresses.add(toAddress(results.getJSONObject(i)));
			}
			return addresses;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		try {
			JSONObject result = new JSONObject(get(server + "reverse?format=json&addressdetails=1&lat={lat}&lon={lon}", latitude, longitude));
			List<Address> addresses = new ArrayList<Address>(1);
			// A reply without lat, such as an error object, gives an empty list. So does a
			// maxResults of 0 or less.
			if (result.has("lat") && maxResults > 0) {
				addresses.add(toAddress(result));
			}
			return addresses;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private String get(String url, Object... variables) throws IOException {
		try {
			// The email parameter is appended after the template, so it always comes last in the
			// query.
			return restTemplate.getForObject(url + "&email=" + userAgent, String.class, variables);
		} catch (RestClientException e) {
			throw new IOException(e);
		}
	}

	private static Address toAddress(JSONObject json) throws JSONException {
		Address address = new Address(Locale.getDefault());
		// lat and lon are required: if either is missing, a JSONException is thrown, and the
		// caller turns it into an IOException.
		address.setLatitude(json.getDouble("lat"));
		address.setLongitude(json.getDouble("lon"));
		address.setFeatureName(json.optString("display_name", null));
		JSONObject details = json.optJSONObject("address");
		if (details != null) {
			address.setThoroughfare(details.optString("road", null));
			// The locality falls back from city to town to village. A reply holding only "town"
			// gives that town, and one holding none of them gives null.
			address.setLocality(details.optString("city", details.optString("town", details.optString("village", null))));
			address.setCountryName(details.optString("country", null));
			address.setCountryCode(details.optString("country_code", null));
			address.setPostalCode(details.optString("postcode", null));
		}
		return address;
	}
}
