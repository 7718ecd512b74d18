/*
 * Fieldless marker type; receivers can react only to its type.
 */
package com.zalnero.android.views.events;

public class InitialExploreWorldAnnotationLoadComplete {

}
