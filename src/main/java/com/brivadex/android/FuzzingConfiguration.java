package com.brivadex.android;

import android.content.Context;

import com.brivadex.android.impl.Range;

/**
 * Supplies the range tables for each strength and turns a range or string resource into text, with
 * parameters used as format arguments.
 */
public interface FuzzingConfiguration {
	/**
	 * For returning the ranges for time formatting
	 *
	 * @param strength
	 * @return the hour ranges
	 */
	public Range[] getHourRanges(FuzzingStrength strength);
	/**
	 * For returning the ranges for duration formatting
	 *
	 * @param strength
	 * @return the duration ranges
	 */
	public Range[] getDurationRanges(FuzzingStrength strength);
	/**
	 * For returning the ranges for distance formatting
	 *
	 * @param strength
	 * @return the distance ranges
	 */
	public Range[] getDistanceRanges(FuzzingStrength strength);

	/**
	 * For returning the string of a given range
	 *
	 * @param range
	 * @param context
	 * @param parameters
	 * @return string representing the range
	 */
	public String getFuzzyString(Range range,Context context,Object... parameters);

	/**
	 * pattern is a string resource id such as the quarter and past/future patterns.
	 */
	public String getFuzzyString(int pattern, Context context, Object... parameters);
}
