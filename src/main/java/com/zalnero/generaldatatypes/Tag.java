package com.zalnero.generaldatatypes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zalnero.worldannotation.WorldAnnotation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A tag of a WorldAnnotation, a place or a profile. type tells its kind: a user's #hashtag, a key
 * category, or an OpenStreetMap tag. Hashtag names are kept without the '#'.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tag {

	public static final String tagKindHashtag = "hashtag";
	public static final String tagKindKeyCategory = "keycategory";
	public static final String tagKindOsmTag = "osmtag";

	private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_\\-]+)");

	public String name;
	public String type;

	/**
	 * @return the names of the #hashtags in the text, in their order, in a list the caller may
	 *         change
	 */
	public static List<String> extractHashTagsFromString(String text) {
		List<String> tags = new ArrayList<String>();
		if (text != null) {
			Matcher m = HASHTAG.matcher(text);
			while (m.find()) {
				tags.add(m.group(1));
			}
		}
		return tags;
	}

	/**
	 * Drops empty names and names that stand earlier in the list, compared without case; the first
	 * spelling stays.
	 */
	public static List<String> dedupTagStringList(List<String> tags) {
		Map<String, String> unique = new LinkedHashMap<String, String>();
		for (String tag : tags) {
			if (tag != null && tag.trim().length() > 0 && !unique.containsKey(tag.toLowerCase())) {
				unique.put(tag.toLowerCase(), tag);
			}
		}
		return new ArrayList<String>(unique.values());
	}

	public static List<Tag> convertHashTagStringListToWorldAnnotationHashTagList(List<String> tags) {
		List<Tag> result = new ArrayList<Tag>(tags.size());
		for (String name : tags) {
			Tag tag = new Tag();
			tag.name = name;
			tag.type = tagKindHashtag;
			result.add(tag);
		}
		return result;
	}

	public static List<String> convertWorldAnnotationHashTagsToStringList(WorldAnnotation wa) {
		List<String> result = new ArrayList<String>();
		if (wa.tags != null) {
			for (Tag tag : wa.tags) {
				if (tag != null && tag.name != null && (tag.type == null || tag.type.equals(tagKindHashtag))) {
					result.add(tag.name);
				}
			}
		}
		return result;
	}

	/**
	 * @return the hashtags as "#a #b" in HTML, or "" when there are none
	 */
	public static String convertWorldAnnotationHashTagsToHtmlString(WorldAnnotation wa) {
		StringBuilder html = new StringBuilder();
		for (String name : convertWorldAnnotationHashTagsToStringList(wa)) {
			if (html.length() > 0) {
				html.append(' ');
			}
			html.append('#').append(name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		return html.toString();
	}
}
