/*
 * Declares two no-argument callbacks, onGettingVisible and onGettingInvisible, for implementers to
 * fill in.
 */
package com.zalnero.android.views;

public interface IFragmentVisibility {
	
	public void onGettingVisible();
	
	public void onGettingInvisible();
}
