/*
 * Holds one WorldAnnotation in the public removedAnnotation field, initially null.
 */
package com.zalnero.android.views.events;

import com.zalnero.worldannotation.WorldAnnotation;

public class RequestRemoveAnnotationFromUserSavings {
	public WorldAnnotation removedAnnotation;
}
