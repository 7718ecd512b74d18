/*
 * Public-field holder of a String and the deleteserversidesucccess flag, defaulting to null and
 * false.
 */
package com.zalnero.android.views.events;

public class AnnotationDeleted {
	public String deletedAnnotation;
	public boolean deleteserversidesucccess;
}
