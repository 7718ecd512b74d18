/*
 * Holds fixed range tables that turn a millisecond value into a string resource, and formats those
 * resources through a Context. One shared instance is built at class load, and its private
 * constructor fills the hour table. Every getter ignores the strength, so all callers get the same
 * array objects, and changing an element changes it for everyone. Text comes from a Range's string
 * id, formatted with the caller's parameters.
 */
package com.brivadex.android.impl;

import android.content.Context;

import com.brivadex.android.FuzzingConfiguration;
import com.brivadex.android.FuzzingStrength;
import com.zalnero.android.R;

/**
 * The range tables of the app's fuzzy dates, the same for every strength. Hours are named by one
 * range each (upper bound hour * 1000), distances and durations by ascending exclusive bounds.
 */
public final class DefaultFuzzingConfiguration implements FuzzingConfiguration {

	private static final long SECOND = 1000;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long WEEK = 7 * DAY;
	/**
	 * Calendar units are approximate: a month is 30 days and a year 365 days.
	 */
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	private static final int[] HOUR_NAMES = { R.string.fuzzy__hour_0, R.string.fuzzy__hour_1, R.string.fuzzy__hour_2,
			R.string.fuzzy__hour_3, R.string.fuzzy__hour_4, R.string.fuzzy__hour_5, R.string.fuzzy__hour_6,
			R.string.fuzzy__hour_7, R.string.fuzzy__hour_8, R.string.fuzzy__hour_9, R.string.fuzzy__hour_10,
			R.string.fuzzy__hour_11, R.string.fuzzy__hour_12, R.string.fuzzy__hour_13, R.string.fuzzy__hour_14,
			R.string.fuzzy__hour_15, R.string.fuzzy__hour_16, R.string.fuzzy__hour_17, R.string.fuzzy__hour_18,
			R.string.fuzzy__hour_19, R.string.fuzzy__hour_20, R.string.fuzzy__hour_21, R.string.fuzzy__hour_22,
			R.string.fuzzy__hour_23 };

	/**
	 * Declared after HOUR_NAMES on purpose: static fields initialize in textual order, and the
	 * constructor reads HOUR_NAMES, which would still be null if this came first.
	 */
	private static final DefaultFuzzingConfiguration instance = new DefaultFuzzingConfiguration();

	private final Range[] hourRanges = new Range[HOUR_NAMES.length];

	/**
	 * Bounds are exclusive and ascending. For example, 90 minutes (5,400,000 ms) is not below HOUR
	 * but is below DAY, so it takes fuzzy__hours with the parameter 5,400,000 / HOUR = 1.5.
	 */
	private final Range[] distanceRanges = { new Range(MINUTE, R.string.fuzzy__moment),
			new Range(HOUR, R.string.fuzzy__minutes, MINUTE), new Range(DAY, R.string.fuzzy__hours, HOUR),
			new Range(WEEK, R.string.fuzzy__days, DAY), new Range(MONTH, R.string.fuzzy__weeks, WEEK),
			new Range(YEAR, R.string.fuzzy__months, MONTH), new Range(100 * YEAR, R.string.fuzzy__years, YEAR) };

	/**
	 * Below a minute, durations are counted rather than called a moment: 45,000 ms gives
	 * fuzzy__seconds with the parameter 45.
	 */
	private final Range[] durationRanges = { new Range(MINUTE, R.string.fuzzy__seconds, SECOND),
			new Range(HOUR, R.string.fuzzy__minutes, MINUTE), new Range(DAY, R.string.fuzzy__hours, HOUR),
			new Range(100 * YEAR, R.string.fuzzy__days, DAY) };

	private DefaultFuzzingConfiguration() {
		for (int hour = 0; hour < HOUR_NAMES.length; hour++) {
			// The hour index times 1000 is the bound, so hour 5 gets 5000.
			hourRanges[hour] = new Range(hour * 1000, HOUR_NAMES[hour]);
		}
	}

	public static DefaultFuzzingConfiguration getInstance() {
		return instance;
	}

	@Override
	public Range[] getHourRanges(FuzzingStrength strength) {
		return hourRanges;
	}

	@Override
	public Range[] getDurationRanges(FuzzingStrength strength) {
		return durationRanges;
	}

	@Override
	public Range[] getDistanceRanges(FuzzingStrength strength) {
		return distanceRanges;
	}

	@Override
	public String getFuzzyString(Range range, Context context, Object... parameters) {
		return getFuzzyString(range.getStringId(), context, parameters);
	}

	@Override
	public String getFuzzyString(int pattern, Context context, Object... parameters) {
		// The parameters fill the resource's format placeholders, such as %1$d.
		return context.getString(pattern, parameters);
	}
}
