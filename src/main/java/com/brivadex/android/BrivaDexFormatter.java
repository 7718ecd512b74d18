package com.brivadex.android;

import java.util.Date;

/**
 * The Interface BrivaDexFormatter.
 */
public interface BrivaDexFormatter {
	
	/**
	 * formats a date into fuzzy date string
	 *
	 * @param date - a Date object
	 * @return a String representing a fuzzy date
	 */
	public String format(Date date);
	
	/**
	 * formats the distance between a date and now into fuzzy string,
	 * eg: "in 5 min" or "1.5 h ago" 
	 *
	 * @param distance - a Date object
	 * @return a String representing a distance between two dates
	 */
	public String formatDistance(Date distance);

	/**
	 * formats duration, e.g. the length of a movie, or the end of playtime of a track
	 *
	 * @param duration a Date object representing a duration
	 * @return a String representing a duration
	 */
	public String formatDuration(Date duration);

	/**
	 * formats duration, e.g. the length of a movie, or the end of playtime of a track
	 *
	 * @param durationInMs - a long with milli seconds of the duration
	 * @return a String representing a duration
	 */
	public String formatDuration(long durationInMs);

	
}
