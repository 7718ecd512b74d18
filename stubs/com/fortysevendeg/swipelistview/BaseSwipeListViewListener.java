/*
 * Stand-in for com.fortysevendeg.swipelistview.BaseSwipeListViewListener, which no registry serves:
 * the callbacks of a SwipeListView, each doing nothing until overridden.
 */
package com.fortysevendeg.swipelistview;

import java.util.List;

public class BaseSwipeListViewListener {

	public void onOpened(int position, boolean toRight) {
	}

	public void onClosed(int position, boolean fromRight) {
	}

	public void onListChanged() {
	}

	public void onMove(int position, float x) {
	}

	public void onStartOpen(int position, int action, boolean right) {
	}

	public void onStartClose(int position, boolean right) {
	}

	public void onClickBackView(int position) {
	}

	public List<SwipeListView.Undoable> onDismiss(int[] reverseSortedPositions) {
		return null;
	}
}
