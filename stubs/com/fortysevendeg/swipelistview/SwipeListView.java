/*
 * Stand-in for com.fortysevendeg.swipelistview.SwipeListView (a ListView whose rows swipe open),
 * which no registry serves: written from the app's calls. A horizontal swipe over a row opens it,
 * which its listener is told of (onStartOpen, onOpened); the next touch closes it again.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class SwipeListView extends ListView {

	/** a removal that can still be taken back */
	public interface Undoable {
		String getTitle();

		void undo();

		void discard();
	}

	private final SwipeListViewTouchListener touchListener = new SwipeListViewTouchListener(this);
	private BaseSwipeListViewListener swipeListViewListener;
	private float leftOffset;

	public SwipeListView(Context context) {
		super(context);
		setOnTouchListener(touchListener);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(touchListener);
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.swipeListViewListener = listener;
	}

	BaseSwipeListViewListener getSwipeListViewListener() {
		return swipeListViewListener;
	}

	public SwipeListViewTouchListener getTouchListener() {
		return touchListener;
	}

	/** the width the back view keeps covered when a row is open */
	public void setLeftOffset(float leftOffset) {
		this.leftOffset = leftOffset;
	}

	/** a row view that is used again shows closed */
	public void recycle(View convertView, int position) {
		convertView.setTranslationX(0);
	}

	/** forgets a swipe that was under way */
	public void resetScrolling() {
		touchListener.setDownPosition(INVALID_POSITION);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		touchListener.onTouch(this, ev);
		return touchListener.isSwiping() || super.onInterceptTouchEvent(ev);
	}
}
