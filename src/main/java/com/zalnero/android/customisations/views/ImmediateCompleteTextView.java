/*
 * Autocomplete field that keeps its own threshold so that zero is allowed. With a threshold of
 * zero, filtering can start on empty text.
 */
package com.zalnero.android.customisations.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class ImmediateCompleteTextView extends AutoCompleteTextView{

	private int myThreshold;

	public ImmediateCompleteTextView(Context context) {
		super(context);
	}

	public ImmediateCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImmediateCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setThreshold(int threshold) {
		// Negative values are clamped to 0. For example, setThreshold(0) with empty text gives 0
		// >= 0, so enoughToFilter returns true.
		myThreshold = threshold < 0 ? 0 : threshold;
	}

	@Override
	public boolean enoughToFilter() {
		return getText().length() >= myThreshold;
	}

	@Override
	public int getThreshold() {
		return myThreshold;
	}
}
