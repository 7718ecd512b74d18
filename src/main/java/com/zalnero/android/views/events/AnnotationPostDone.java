/*
 * Public-field holder pairing a WorldAnnotation with its WorldAnnotationResponse and a success
 * flag; all start unset.
 */
package com.zalnero.android.views.events;

import com.zalnero.worldannotation.WorldAnnotation;
import com.zalnero.worldannotation.WorldAnnotationResponse;

public class AnnotationPostDone {
	public boolean success;
	public WorldAnnotationResponse worldAnnotationResponse;
	public WorldAnnotation worldAnnotation;
}
