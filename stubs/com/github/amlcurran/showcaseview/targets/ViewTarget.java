/*
 * Stand-in for com.github.amlcurran.showcaseview.targets.ViewTarget: the view a showcase points at.
 */
package com.github.amlcurran.showcaseview.targets;

import android.view.View;

public class ViewTarget {

	private final View view;

	public ViewTarget(View view) {
		this.view = view;
	}
}
