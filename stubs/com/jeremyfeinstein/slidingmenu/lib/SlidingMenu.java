/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu, which no registry serves: a menu
 * beside the content. It lies over the activity's content from the left edge, leaving the behind
 * offset of the screen free; toggle() shows and hides it and tells the open and close listeners. A
 * tap on the free part hides it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private View menu;
	private int behindOffset;
	private boolean slidingEnabled = true;
	private OnOpenListener openListener;
	private OnOpenedListener openedListener;
	private OnCloseListener closeListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Context context) {
		super(context);
		setBackgroundColor(Color.argb(0x66, 0, 0, 0));
		setVisibility(GONE);
	}

	/** the view shown behind (here: beside) the content */
	public void setMenu(View menu) {
		if (this.menu != null) {
			removeView(this.menu);
		}
		this.menu = menu;
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
	}

	/** the menu always comes from the left */
	public void setMode(int mode) {
	}

	/** the menu opens by toggle() only; there is no dragging */
	public void setTouchModeAbove(int mode) {
	}

	/** the menu shows at once, without sliding */
	public void setBehindScrollScale(float scale) {
	}

	/** the free part is dimmed by a fixed amount */
	public void setFadeDegree(float degree) {
	}

	/** how much of the screen stays free beside the open menu */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		if (menu != null) {
			((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
			requestLayout();
		}
	}

	/** whether a tap beside the open menu may close it */
	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}

	public void toggle() {
		if (isMenuShowing()) {
			if (closeListener != null) {
				closeListener.onClose();
			}
			setVisibility(GONE);
			if (closedListener != null) {
				closedListener.onClosed();
			}
		} else {
			if (openListener != null) {
				openListener.onOpen();
			}
			setVisibility(VISIBLE);
			bringToFront();
			if (openedListener != null) {
				openedListener.onOpened();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (slidingEnabled && event.getActionMasked() == MotionEvent.ACTION_UP && isMenuShowing()) {
			toggle();
		}
		return true;
	}
}
