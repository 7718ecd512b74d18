package com.zalnero.api.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server names the guids a client must drop from its cache in the Cache-Control header of its
 * responses, as the extension directive invalidguids="guid1 guid2".
 */
public class CacheControlHeaderSerializerUtils {

	public static final String INVALID_GUIDS_DIRECTIVE = "invalidguids";

	private static final Pattern DIRECTIVE = Pattern.compile(INVALID_GUIDS_DIRECTIVE + "\\s*=\\s*\"([^\"]*)\"");

	/** @return the header value naming the guids, e.g. no-cache, invalidguids="a b" */
	public static String createCacheControlHeader(List<String> invalidGuids) {
		StringBuilder value = new StringBuilder("no-cache, ").append(INVALID_GUIDS_DIRECTIVE).append("=\"");
		for (int i = 0; i < invalidGuids.size(); i++) {
			value.append(i == 0 ? "" : " ").append(invalidGuids.get(i));
		}
		return value.append('"').toString();
	}

	/** @return the guids the header names, an empty list when it names none or is null */
	public static List<String> getInvalidGuids(String cacheControlHeader) {
		List<String> guids = new ArrayList<String>();
		if (cacheControlHeader != null) {
			Matcher m = DIRECTIVE.matcher(cacheControlHeader);
			if (m.find()) {
				for (String guid : m.group(1).trim().split("[\\s,]+")) {
					if (guid.length() > 0) {
						guids.add(guid);
					}
				}
			}
		}
		return guids;
	}
}
