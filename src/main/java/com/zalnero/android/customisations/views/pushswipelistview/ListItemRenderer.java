package com.zalnero.android.customisations.views.pushswipelistview;

import android.view.View;
import android.view.ViewGroup;

/**
 * Renders a single list element into a view.
 */
public interface ListItemRenderer<T>
{
	/**
	 * Builds the view that shows one element inside parent.
	 */
	public View renderComment(View retv, T commentobj, int spaceOffset, ViewGroup parent);

}
