/*
 * Holds one WorldAnnotation in the public postedAnnotationInprogress field, initially null.
 */
package com.zalnero.android.views.events;

import com.zalnero.worldannotation.WorldAnnotation;

public class PostInProgress {
	public WorldAnnotation postedAnnotationInprogress;
}
