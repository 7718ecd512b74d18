/*
 * Carries one String in a public field, null until assigned.
 */
package com.zalnero.android.views.events;

public class SharedTextEvent {
	public String text;
}
