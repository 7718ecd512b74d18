/*
 * Stand-in for com.fortysevendeg.swipelistview.SwipeListViewTouchListener, which no registry serves:
 * follows a finger over a SwipeListView's rows; a mostly horizontal move of more than a third of the
 * row's width opens that row, to the side it moved.
 */
package com.fortysevendeg.swipelistview;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Turns touches on a SwipeListView into listener calls without moving any row view. A sideways
 * move of more than 10 pixels, and more than twice its vertical travel, marks a swipe; a release
 * past a third of the list's width opens that row, and the next press closes it.
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {

	static final int ACTION_REVEAL = 0;

	private final SwipeListView listView;
	private boolean enabled = true;
	private boolean listViewMoving;
	private int downPosition = ListView.INVALID_POSITION;
	private float downX;
	private float downY;
	private boolean swiping;
	private int openPosition = ListView.INVALID_POSITION;
	private boolean openToRight;

	SwipeListViewTouchListener(SwipeListView listView) {
		this.listView = listView;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setListViewMoving(boolean moving) {
		this.listViewMoving = moving;
	}

	public void setDownPosition(int position) {
		this.downPosition = position;
		this.swiping = false;
	}

	boolean isSwiping() {
		return swiping;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (!enabled || listViewMoving) {
			return false;
		}
		BaseSwipeListViewListener listener = listView.getSwipeListViewListener();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downPosition = listView.pointToPosition((int) downX, (int) downY);
			swiping = false;
			if (openPosition != ListView.INVALID_POSITION && listener != null) {
				listener.onStartClose(openPosition, openToRight);
				listener.onClosed(openPosition, openToRight);
				openPosition = ListView.INVALID_POSITION;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			if (downPosition != ListView.INVALID_POSITION && Math.abs(dx) > 2 * Math.abs(event.getY() - downY)
					&& Math.abs(dx) > 10) {
				swiping = true;
				if (listener != null) {
					listener.onMove(downPosition, dx);
				}
			}
			return swiping;
		case MotionEvent.ACTION_UP:
			float moved = event.getX() - downX;
			boolean open = swiping && Math.abs(moved) > listView.getWidth() / 3f;
			swiping = false;
			if (open && listener != null) {
				boolean right = moved > 0;
				listener.onStartOpen(downPosition, ACTION_REVEAL, right);
				openPosition = downPosition;
				openToRight = right;
				listener.onOpened(downPosition, right);
				return true;
			}
			return false;
		default:
			return false;
		}
	}
}
