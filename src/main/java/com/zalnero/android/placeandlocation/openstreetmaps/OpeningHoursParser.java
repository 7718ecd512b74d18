package com.zalnero.android.placeandlocation.openstreetmaps;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the OpenStreetMap opening_hours tag in its common forms: rules separated by ';', each with
 * optional months, optional weekdays (Mo-Fr, Sa,Su) and times (08:00-12:00,14:00-18:00) or "off",
 * and "24/7".
 */
public class OpeningHoursParser {

	static final List<String> DAYS = Arrays.asList("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su");
	static final List<String> MONTHS = Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec");

	private static final Pattern TIME_SPAN = Pattern.compile("(\\d{1,2}:\\d{2})-(\\d{1,2}:\\d{2}\\+?)");

	/** the parsed rules of one opening_hours value */
	public static class OpeningHours {
		final List<Rule> rules = new ArrayList<Rule>();
		boolean alwaysOpen;

		/** @return the hours with the user's weekday names, months left out, e.g. "Mon-Fri 08:00-18:00, Sat off" */
		public String toLocalStringNoMonths() {
			if (alwaysOpen) {
				return "24/7";
			}
			String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
			StringBuilder text = new StringBuilder();
			for (Rule rule : rules) {
				if (text.length() > 0) {
					text.append(", ");
				}
				StringBuilder days = new StringBuilder();
				for (int[] range : rule.dayRanges) {
					if (days.length() > 0) {
						days.append(',');
					}
					days.append(dayName(weekdays, range[0]));
					if (range[1] != range[0]) {
						days.append('-').append(dayName(weekdays, range[1]));
					}
				}
				text.append(days);
				if (days.length() > 0) {
					text.append(' ');
				}
				text.append(rule.off ? "off" : join(rule.times));
			}
			return text.toString();
		}

		private static String dayName(String[] weekdays, int day) {
			// Calendar numbers Sunday 1 .. Saturday 7; OSM days run Mo(0) .. Su(6)
			return weekdays[(day + 1) % 7 + 1];
		}
	}

	static class Rule {
		/** inclusive ranges of OSM day indices (Mo=0) */
		final List<int[]> dayRanges = new ArrayList<int[]>();
		final List<String> times = new ArrayList<String>();
		boolean off;
	}

	/** @throws IllegalArgumentException when a rule has no days and no times it understands */
	public static OpeningHours parseOpenedHours(String value) {
		OpeningHours hours = new OpeningHours();
		for (String part : value.split(";")) {
			String text = part.trim();
			if (text.isEmpty()) {
				continue;
			}
			if (text.equals("24/7")) {
				hours.alwaysOpen = true;
				continue;
			}
			hours.rules.add(parseRule(text));
		}
		if (!hours.alwaysOpen && hours.rules.isEmpty()) {
			throw new IllegalArgumentException("no opening hours in: " + value);
		}
		return hours;
	}

	private static Rule parseRule(String text) {
		Rule rule = new Rule();
		for (String token : text.split("\\s+")) {
			if (token.equalsIgnoreCase("off") || token.equalsIgnoreCase("closed")) {
				rule.off = true;
			} else if (TIME_SPAN.matcher(token).lookingAt()) {
				Matcher m = TIME_SPAN.matcher(token);
				while (m.find()) {
					rule.times.add(m.group(1) + "-" + m.group(2));
				}
			} else if (isMonths(token) || token.equals("PH") || token.equals("SH")) {
				// months and holidays are not shown
			} else {
				for (String days : token.replace(":", "").split(",")) {
					String[] bounds = days.split("-");
					int from = DAYS.indexOf(bounds[0]);
					int to = bounds.length > 1 ? DAYS.indexOf(bounds[1]) : from;
					if (from < 0 || to < 0) {
						throw new IllegalArgumentException("unknown days: " + days);
					}
					rule.dayRanges.add(new int[] { from, to });
				}
			}
		}
		if (!rule.off && rule.times.isEmpty()) {
			throw new IllegalArgumentException("no times in rule: " + text);
		}
		return rule;
	}

	private static boolean isMonths(String token) {
		for (String months : token.split("[,-]")) {
			if (!MONTHS.contains(months)) {
				return false;
			}
		}
		return true;
	}

	static String join(List<String> parts) {
		StringBuilder joined = new StringBuilder();
		for (String part : parts) {
			joined.append(joined.length() > 0 ? "," : "").append(part);
		}
		return joined.toString();
	}
}
