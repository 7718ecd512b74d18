package com.brivadex.android.impl;

import android.content.Context;

import com.brivadex.android.FuzzingConfiguration;
import com.brivadex.android.FuzzingStrength;
import com.brivadex.android.BrivaDexFormatter;
import com.zalnero.android.R;

import java.util.Calendar;
import java.util.Date;

/**
 * The Class BrivaDexFormatterImpl.
 */
public class BrivaDexFormatterImpl implements BrivaDexFormatter {
	private final FuzzingConfiguration config;
	private Context context;
	/**
	 * constructor
	 *
	 * @param config - the FuzzingConfiguration to be passed
	 * @param context
	 */
	public BrivaDexFormatterImpl(FuzzingConfiguration config, Context context) {
		this.config = config;
		this.context=context;
	}

	@Override
	public String format(Date date) {
		return formatDate(date.getTime(), FuzzingStrength.NORMAL);
	}

	/**
	 * formats a milliseconds timevalue into time string,
	 * using a strength for the range name patterns
	 * 
	 * @param milliSeconds
	 * @param strength
	 * @return string representing the fuzzy time
	 */
	private String formatDate(long milliSeconds, FuzzingStrength strength) {
		// Default time zone, so the hour and minute are local time.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(milliSeconds);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int mins = cal.get(Calendar.MINUTE);

		int quarterRangePatternId = 0;
		// Buckets are 0-14, 15-29, 30-44 and 45-59. From 45 on, the next hour is named, so 10:50
		// uses the 45 pattern with hour 11.
		if (mins <= 14) {
			/** if between 0-15 min, quarter pattern = 00 */
			quarterRangePatternId = R.string.fuzzy__quarters_0_singular;
		} else if (mins >= 15 && mins < 30) {
			/** if between 15-30 min, quarter pattern = 15 */
			quarterRangePatternId = R.string.fuzzy__quarters_1;
		} else if (mins >= 30 && mins < 45) {
			/** if between 30-45 min, quarter pattern = 30 */
			quarterRangePatternId = R.string.fuzzy__quarters_2_singular;
		} else if (mins >= 45) {
			/** if between 45-60 min, quarter pattern = 45 */
			quarterRangePatternId = R.string.fuzzy__quarters_3_singular;
			/** if >= 45 min, it returns the next hour */
			cal.roll(Calendar.HOUR_OF_DAY, true);
			// roll wraps within the day, so 23:50 gives hour 0.
			hour = cal.get(Calendar.HOUR_OF_DAY);
		}

		/** get the requested ranges for the given strength */
		Range[] ranges = this.config.getHourRanges(strength);
		/** multiply the hour * 1000 */
		int multiplied =  Math.abs(hour)* 1000;

		// A range matches only when its upper bound equals hour * 1000 exactly (14:05 gives
		// 14000). Each hour 0-23 needs its own range, or the cannot-find-time text is returned.
		for (Range range : ranges) {
			/** if hour = 1000, hours = 1 if hour = 2000 hours = 2*/
			long hours = range.getUpperBound();
			if (multiplied == hours) {
				/** string for the hour */
				String formattedHours = this.config.getFuzzyString(range, context,multiplied);
				/** string for the time of day (quarter), filled with the hour string */
				return this.config.getFuzzyString(quarterRangePatternId, context,formattedHours);
			}
		}
		return this.config.getFuzzyString(R.string.fuzzy__cannot_find_time, context);
	}

	@Override
	public String formatDistance(Date distance) {
		// Positive means the date lies in the future.
		return formatDistance(distance.getTime() - new Date().getTime(), FuzzingStrength.NORMAL);
	}


	/**
	 * formats a milliseconds time-distance value into fuzzy string,
	 * using a strength for the range patterns
	 * 
	 * @param milliSeconds
	 * @param strength
	 * @return string representing the fuzzy distance
	 */
	private String formatDistance(long milliSeconds, FuzzingStrength strength) {
		/** formats if the distance is in past or in future */
		int pattern;
		// A distance of exactly zero counts as past.
		if (milliSeconds <= 0) {
			pattern = R.string.fuzzy__distance_past_pattern;
		} else {
			pattern = R.string.fuzzy__distance_future_pattern;
		}
		/** get absolute distance */
		milliSeconds = Math.abs(milliSeconds);
		
		/** get the requested ranges for the given strength */
		Range[] ranges = this.config.getDistanceRanges(strength);
		// Ranges are scanned in order and the first with distance below its bound wins, so they
		// must be ascending. Bounds are exclusive.
		for (Range range : ranges) {
			if (milliSeconds < range.getUpperBound()) {
				/** if divisor is present, divide the milliseconds by it for the parameter */
				if (range.hasDivisor()) {
					int parameter = Math.round(milliSeconds / range.getParameterDivisor());
					String text = this.config.getFuzzyString(range, context,parameter);
					return this.config.getFuzzyString(pattern, context,text);
				} else {
					/** call the string ID */
					String text = this.config.getFuzzyString(range, context);
					return this.config.getFuzzyString(pattern, context,text);
				}
			}
		}
		// Beyond every bound, ETERNAL is still wrapped in the past or future pattern.
		String text = this.config.getFuzzyString(Range.ETERNAL, context);
		return this.config.getFuzzyString(pattern, context,text);
	}



	@Override
	public String formatDuration(Date duration) {
		return formatDuration(duration.getTime(), FuzzingStrength.NORMAL);
	}
	
	@Override
	public String formatDuration(long durationInMs) {
		return formatDuration(durationInMs, FuzzingStrength.NORMAL);
	}
	

	/**formats a milliseconds timevalue into duration string,
	 * using a strength for the range name patterns
	 * 
	 * @param milliSeconds
	 * @param strength
	 * @return string representing the fuzzy duration
	 */
	private String formatDuration(long milliSeconds, FuzzingStrength strength) {
		/** get the requested ranges for the given strength */
		Range[] ranges = this.config.getDurationRanges(strength);
		for (Range range : ranges) {
			// Same first-match rule as distances. Negative durations are not made absolute and
			// fall into the first range.
			if (milliSeconds < range.getUpperBound()) {
				/** if divisor is present, divide the milliseconds by it for the parameter */
				if (range.hasDivisor()) {
					int parameter = Math.round(milliSeconds / range.getParameterDivisor());
					return this.config.getFuzzyString(range,context, parameter);
				} else {
					/** call the string ID */
					return this.config.getFuzzyString(range, context);
				}
			}
		}
		return this.config.getFuzzyString(Range.ETERNAL, context);

	}

}
