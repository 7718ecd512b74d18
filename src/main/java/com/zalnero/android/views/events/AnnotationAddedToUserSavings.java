/*
 * Holds a WorldAnnotation in a public field; the no-argument constructor leaves it null.
 */
package com.zalnero.android.views.events;

import com.zalnero.worldannotation.WorldAnnotation;

public class AnnotationAddedToUserSavings {
	public AnnotationAddedToUserSavings() {

	}

	public AnnotationAddedToUserSavings(WorldAnnotation worldAnnotation) {
		this.addedAnnotation = worldAnnotation;
	}

	public WorldAnnotation addedAnnotation;
}
