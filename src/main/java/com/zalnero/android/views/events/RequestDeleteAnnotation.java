/*
 * Holds one WorldAnnotation in the public deletedAnnotation field, initially null.
 */
package com.zalnero.android.views.events;

import com.zalnero.worldannotation.WorldAnnotation;

public class RequestDeleteAnnotation {
	public WorldAnnotation deletedAnnotation;
	
}
