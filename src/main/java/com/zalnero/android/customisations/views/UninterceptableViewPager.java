package com.zalnero.android.customisations.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that keeps its touches from its parents: while a finger is on it, no scrolling parent
 * (another pager, a list) takes the gesture away.
 */
public class UninterceptableViewPager extends ViewPager {

	public UninterceptableViewPager(Context context) {
		super(context);
	}

	public UninterceptableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(event);
	}
}
