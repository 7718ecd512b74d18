/*
 * String constants naming the pin and delete world annotation API methods.
 */
package com.zalnero.android.dataproviders.worldannotation.entities;

public class ApiMethod {
	public static final String deleteWorldAnnotation =  "api://deleteworldannotation";
	public static final String pinWorldAnnotation =  "api://pinworldannotation";
}
