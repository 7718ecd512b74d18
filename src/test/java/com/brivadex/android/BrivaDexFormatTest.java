/*
 * Checks the formatter's wording for past and future distances, durations and times of day, under
 * Robolectric with the app's own runner.
 */
package com.brivadex.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalnero.android.AppRunner;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class BrivaDexFormatTest {

	private BrivaDexFormatter formatter;

	@Before
	public void setUp() {
		formatter = BrivaDexFormat.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a local time on one fixed day with seconds zeroed; only hour and minute matter to the
	 * checks below.
	 */
	private static Date at(int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.MARCH, 3, hour, minute, 0);
		return cal.getTime();
	}

	@Test
	public void distancesArePastOrFuture() {
		long now = System.currentTimeMillis();
		// The extra 10 s and 60 s put each instant inside its unit, away from the exact boundary,
		// while time passes during the call.
		assertEquals("5 min ago", formatter.formatDistance(new Date(now - 5 * 60 * 1000 - 10_000)));
		assertEquals("in 2 h", formatter.formatDistance(new Date(now + 2 * 3600 * 1000 + 60_000)));
		assertEquals("a moment ago", formatter.formatDistance(new Date(now)));
	}

	@Test
	public void durationIsNamedByItsRange() {
		assertEquals("45 s", formatter.formatDuration(45_000));
		assertEquals("3 h", formatter.formatDuration(3 * 3600 * 1000L));
	}

	@Test
	public void timeOfDayFallsInQuarterBuckets() {
		assertEquals("around 10 o'clock", formatter.format(at(10, 5)));
		assertEquals("quarter past 10", formatter.format(at(10, 20)));
		assertEquals("half past 10", formatter.format(at(10, 35)));
		assertEquals("quarter to 11", formatter.format(at(10, 50)));
		// At 23:50 the next hour wraps to 0, not 24.
		assertEquals("quarter to 0", formatter.format(at(23, 50)));
	}
}
