/*
 * Public-field holder of a removed WorldAnnotation and the deleteserversidesucccess flag.
 */
package com.zalnero.android.views.events;

import com.zalnero.worldannotation.WorldAnnotation;

public class AnnotationRemovedFromUserSavings {
	public WorldAnnotation removedAnnotation;
	public boolean deleteserversidesucccess;
}
