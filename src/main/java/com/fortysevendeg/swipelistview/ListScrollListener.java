/*
 * Links scrolling of a swipe list view to paging and swipe control. onScroll asks the adapter for
 * more data when the visible rows near the end of the list, and tracks the first visible position.
 * onScrollStateChanged turns swiping off when a touch drag starts and marks the list as moving.
 * When the list comes to rest, one shared runnable posted on the list view turns swiping back on
 * after a delay. The touch listener is read from the list view once, in the constructor.
 */
package com.fortysevendeg.swipelistview;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zalnero.android.customisations.views.pushswipelistview.InvalidateableElementListAdapter;
import com.zalnero.android.customisations.views.pushswipelistview.ListViewEvents;
import com.zalnero.generaldatatypes.ElementWithGUID;

public class ListScrollListener<T extends ElementWithGUID> implements AbsListView.OnScrollListener {

    private static final int SCROLL_TO_BOTTOM = 1;
    private static final int SCROLL_TO_TOP = -1;
    private int lastevent;
    private boolean swipeClosesAllItemsWhenListMoves = true;
    private int mScrollDirection = 0;
    private InvalidateableElementListAdapter<T> adapter;
    public static final int DEFAULT_VISIBLE_THRESHOLD = 5;
    private int visibleThreshold;
    private ListViewEvents listmanager;
    private int previousTotal;
    private SwipeListViewTouchListener touchlistener;
    private SwipeListView listview;
    /**
     * Posted on the list view with a delay, so it runs on the UI thread; callers remove it before
     * posting so that only one is pending.
     */
    private final Runnable enableSwipeRunnable = new Runnable() {
        @Override
        public void run() {
            touchlistener.setEnabled(true);
        }
    };


    public void setScrollEventListener(OnScrollEvent scrollEventListener) {
        this.scrollEventListener = scrollEventListener;
    }

    private OnScrollEvent scrollEventListener;


    int mScrollPosition;
    AbsListView view;
    View topChild;
    int newScrollDirection;


    public enum PoppyViewPosition {
        TOP, BOTTOM
    }

    /**
     * @param arrayAdapter            adapter that is asked for more data near the end of the list
     * @param eventhandlerlistmanager list event handler
     * @param listview                the swipe list view whose touch listener is controlled
     */
    public ListScrollListener(InvalidateableElementListAdapter<T> arrayAdapter, ListViewEvents eventhandlerlistmanager, SwipeListView listview) {
        this.listview = listview;
        this.touchlistener = listview.getTouchListener();
        this.listmanager = eventhandlerlistmanager;
        // Number of rows from the end, footers excluded, at which more data is requested.
        visibleThreshold = DEFAULT_VISIBLE_THRESHOLD;
        this.adapter = arrayAdapter;
        previousTotal = 0;
    }


    private void onScrollPositionChanged(int oldScrollPosition, int newScrollPosition) {
    }

    @Override
    public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.view = arg0;
        topChild = view.getChildAt(0);
        ListView listView = (ListView) view;
        int mHeaderViewsCount = listView.getHeaderViewsCount();
        int mFooterViewCount = listView.getFooterViewsCount();
        // load more once the visible items come within the threshold of the list end
        if (!adapter.isLoading() && adapter.hasMoreDataToLoad()
                && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount
                - mFooterViewCount) {
            // Example with threshold 5: first 10, visible 6, total 22, one footer gives 10+6+5=21
            // >= 22-1, so more is queried. No query is made while a load runs or when no more data
            // remains.
            adapter.queryForMore();
        }
        // With no child views the position counts as 0, not the adapter's first visible position.
        int newScrollPosition = (topChild == null) ? 0 : arg0.getFirstVisiblePosition();
        if ((Math.abs(newScrollPosition - mScrollPosition)) > 0) {
            onScrollPositionChanged(mScrollPosition, newScrollPosition);
        }
        mScrollPosition = newScrollPosition;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            // Drops any pending re-enable, so a new drag that begins inside the delay keeps
            // swiping off.
            listview.removeCallbacks(enableSwipeRunnable);
            touchlistener.setListViewMoving(true);
            touchlistener.setEnabled(false);
        }
        // Only idle reaches here; a fling leaves the state set by the drag before it in place.
        if (scrollState != SCROLL_STATE_FLING && scrollState != SCROLL_STATE_TOUCH_SCROLL) {
            touchlistener.setListViewMoving(false);
            touchlistener.setDownPosition(ListView.INVALID_POSITION);
            listview.resetScrolling();
            listview.removeCallbacks(enableSwipeRunnable);
            // Swiping returns 500 ms after the list stops, so a tap or drag right at rest is not
            // taken as a swipe.
            listview.postDelayed(enableSwipeRunnable, 500);
        }
    }

    public interface OnScrollEvent {

        public void onScrollUp();

        public void onScrollDown();

    }
}
