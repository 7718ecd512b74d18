/*
 * Global layout listener that grows a ViewPager to fit tall page content. On each layout pass it
 * checks the first child of every page and, if that child is taller than the pager, gives the
 * pager that height with WRAP_CONTENT width. It must be registered on a ViewTreeObserver to run at
 * all.
 */
package com.zalnero.android.customisations.views;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class ViewPagerContentWrapper implements ViewTreeObserver.OnGlobalLayoutListener {
    private ViewPager mViewPager;

    public ViewPagerContentWrapper(ViewPager viewPager) {
    mViewPager = viewPager;
    }

    @Override
    public void onGlobalLayout() {
        int count = mViewPager.getChildCount();
        for (int i = 0; i < count; i++) {
            check(i);
        }
    }

    private void check(int position){

        // Each pager child is cast to ViewGroup, so a page view that is not a ViewGroup throws
        // ClassCastException.
        ViewGroup vg = (ViewGroup)mViewPager.getChildAt(position);
        View view = vg == null ? null : vg.getChildAt(0);

        if(view != null){

            int height = view.getHeight();
            // The pager only grows and never shrinks: a pager 300 px tall with 450 px content
            // becomes 450, and a later 200 px page leaves it at 450.
            if(height > mViewPager.getHeight()){
                resize(height);
            }
        }
    }

    private void resize(int height){
        // LinearLayout params are set unconditionally, which assumes the pager sits in a
        // LinearLayout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
        mViewPager.setLayoutParams(params);
    }
}
