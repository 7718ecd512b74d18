package com.brivadex.android.impl;

import com.zalnero.android.R;

/**
 * One entry of a range table: values below the upper bound are named by the string resource. With a
 * divisor the value divided by it is the string's format parameter ("%1$d min").
 */
public class Range {

	/** Beyond every bound of a table. */
	public static final Range ETERNAL = new Range(Long.MAX_VALUE, R.string.fuzzy__eternal);

	private final long upperBound;
	private final int stringId;
	private final float parameterDivisor;

	public Range(long upperBound, int stringId) {
		this(upperBound, stringId, 0);
	}

	public Range(long upperBound, int stringId, float parameterDivisor) {
		this.upperBound = upperBound;
		this.stringId = stringId;
		this.parameterDivisor = parameterDivisor;
	}

	public long getUpperBound() {
		return upperBound;
	}

	public int getStringId() {
		return stringId;
	}

	public boolean hasDivisor() {
		return parameterDivisor != 0;
	}

	public float getParameterDivisor() {
		return parameterDivisor;
	}
}
