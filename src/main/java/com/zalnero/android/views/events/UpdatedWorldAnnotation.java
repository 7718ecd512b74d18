/*
 * Wraps the WorldAnnotation given to its constructor in a public field, keeping the same
 * reference.
 */
package com.zalnero.android.views.events;

import com.zalnero.worldannotation.WorldAnnotation;

public class UpdatedWorldAnnotation {

	public WorldAnnotation updatedWorldAnnotation;

	public UpdatedWorldAnnotation(WorldAnnotation worldAnnotation) {
		this.updatedWorldAnnotation = worldAnnotation;
	}
}
