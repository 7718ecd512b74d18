/*
 * Stand-in for uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout
 * (the 0.9 form the app calls), which no registry serves: a layout around a list; pulling the list
 * down while it shows its top by more than a quarter of the layout's height starts a refresh, which
 * its listener is told of (onRefreshStarted) until setRefreshComplete ends it.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	private OnRefreshListener listener;
	private boolean pullable;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** called by ActionBarPullToRefresh's setup */
	public void setup(OnRefreshListener listener, boolean allChildrenPullable) {
		this.listener = listener;
		this.pullable = allChildrenPullable;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public void setRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!pullable || refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = childAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY >= 0 && event.getY() - downY > getHeight() / 4f) {
				downY = -1;
				refreshing = true;
				if (listener != null) {
					listener.onRefreshStarted(getChildCount() > 0 ? getChildAt(0) : this);
				}
				return true;
			}
			break;
		default:
			downY = -1;
		}
		return false;
	}

	private boolean childAtTop() {
		if (getChildCount() == 0) {
			return true;
		}
		View child = getChildAt(0);
		if (child instanceof AbsListView) {
			AbsListView list = (AbsListView) child;
			return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
		}
		return child.getScrollY() == 0;
	}
}
