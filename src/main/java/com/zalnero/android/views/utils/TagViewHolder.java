package com.zalnero.android.views.utils;

import com.zalnero.android.customisations.views.pushswipelistview.InvalidateableElementListAdapter;

/**
 * Derivative of ViewHolder. This one has the purpose to have the WorldAnnotationTag stored inside.
 */
public class TagViewHolder extends InvalidateableElementListAdapter.ViewHolder {
	/**
	 * Read by openFullScreenWorldAnnotationOnClickListener from the view tag.
	 */
	public WorldAnnotationTag worldAnnotationTag;
}
