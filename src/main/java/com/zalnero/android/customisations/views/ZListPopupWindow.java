/*
 * Extends ActionBarSherlock's IcsListPopupWindow with members in the style of the platform
 * ListPopupWindow. It stores an always-visible flag and an item-expand maximum, and sends the
 * input method mode to the superclass's private popup through reflection. Many of the other
 * methods do nothing, or return a fixed 0, null or false.
 */
package com.zalnero.android.customisations.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.internal.widget.PopupWindowCompat;

import java.lang.reflect.Field;

public class ZListPopupWindow extends IcsListPopupWindow {
	/**
	 * Only stored and returned by its accessors; no other code in this class reads it.
	 */
	private boolean mDropDownAlwaysVisible = false;

	public ZListPopupWindow(Context context) {
		super(context);
	}

	public ZListPopupWindow(Context context, AttributeSet attrs, int defStyle) {
		// Passes 0 as the default style resource.
		super(context, attrs, defStyle, 0);
	}

	public ZListPopupWindow(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public boolean isDropDownAlwaysVisible() {
		return mDropDownAlwaysVisible;
	}

	public void setDropDownAlwaysVisible(boolean dropDownAlwaysVisible) {
		mDropDownAlwaysVisible = dropDownAlwaysVisible;
	}

	public void setForceIgnoreOutsideTouch(boolean forceIgnoreOutsideTouch) {
	}

	public void setPromptView(Object object) {
	}

	public long getSelectedItemId() {
		return 0;
	}

	public int getSelectedItemPosition() {
		return 0;
	}

	public Object getSelectedItem() {
		return null;
	}

	public void setAnimationStyle(int animationStyle) {
		
	}

	public int getAnimationStyle() {
		return 0;
	}

	public int getHorizontalOffset() {
		return 0;
	}

	public Object getAnchorView() {
		return null;
	}

	public View getSelectedView() {
		return null;
	}

	public Drawable getBackground() {
		return null;
	}

	public int getVerticalOffset() {
		return 0;
	}

	void setListItemExpandMax(int max) {
		mListItemExpandMaximum = max;
	}
	/**
	 * Defaults to Integer.MAX_VALUE; only setListItemExpandMax writes it, and nothing in this
	 * class reads it.
	 */
	int mListItemExpandMaximum = Integer.MAX_VALUE;
	
	// The wrapped popup is private in the superclass, so it is reached via reflection.
	@Override
	public void setInputMethodMode(int inputMethodNeeded) {
		try {
			// The string must match the superclass's private field name exactly; if there is no
			// such field, the call below ends in an Error.
			Field f = IcsListPopupWindow.class.getDeclaredField("mPopup");
			f.setAccessible(true);
			PopupWindowCompat mpop = (PopupWindowCompat)f.get(this);
			mpop.setInputMethodMode(inputMethodNeeded);

		} catch (NoSuchFieldException e) {
			// Both reflection failures are turned into an unchecked Error with no message, so the
			// caller crashes instead of silently losing the mode.
			throw new Error();
		} catch (IllegalAccessException e) {
			throw new Error();
		}
		
	}

	/**
	 * Returns 0 whatever mode setInputMethodMode passed to the popup.
	 */
	public int getInputMethodMode() {
		return 0;
	}
	
	public void postShow() {
	}


public void setSoftInputMode(int softInputAdjustResize) {
	
}

public void setListSelector(Drawable drawable) {
	
}

public void setHeight(int layoutDimension) {
	
}

public void setWidth(int layoutDimension) {
	
}

/**
 * Both key handlers report every key as unhandled.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) {
	return false;
}

public boolean onKeyUp(int keyCode, KeyEvent event) {
	return false;
}

}
