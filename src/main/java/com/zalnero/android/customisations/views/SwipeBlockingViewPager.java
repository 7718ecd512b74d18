/*
 * ViewPager that stops horizontal drags over a MapView from changing the page. The exception is a
 * rightward drag that starts within a 64 dp left-edge margin, which still swipes the pager. Both
 * constructors set the offscreen page limit to 2.
 */
package com.zalnero.android.customisations.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import org.oscim.android.MapView;

public class SwipeBlockingViewPager extends ViewPager {
public static final int offscreenpagelimitStartup = 2;
public static final int offscreenLimitWithMap = 2;
private static final int DEFAULT_SWIPE_MARGIN_WIDTH_DIP = 64;
private int swipeMarginWidth;

    public SwipeBlockingViewPager(Context context) {
        super(context);
        setOffscreenPageLimit(offscreenpagelimitStartup);
        setDefaultSwipeMargin(context);
    }

    public SwipeBlockingViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        setOffscreenPageLimit(offscreenpagelimitStartup);
        setDefaultSwipeMargin(context);
    }

    private void setDefaultSwipeMargin(Context context) {
        Resources r = context.getResources();
        // Converts dp to pixels; for example, density 2.0 gives 128 px, and the int cast truncates
        // any fraction.
        float px = DEFAULT_SWIPE_MARGIN_WIDTH_DIP * (r.getDisplayMetrics().density);
        swipeMarginWidth = (int) px;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if(v instanceof MapView){
            if(!isAllowedMapSwipe(x, dx)){
                // Returning true tells ViewPager that the child consumes the drag, so the pager
                // does not turn the page.
                return true;
            }
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    protected boolean isAllowedMapSwipe(float x, float dx) {
        // For example, with a 128 px margin, a drag at x=50 with dx=+10 may swipe; at x=200, or
        // with dx negative, the map keeps the drag.
        return x < swipeMarginWidth && dx > 0.0f;
    }
	int currentlimit = offscreenpagelimitStartup;
	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}	
}
