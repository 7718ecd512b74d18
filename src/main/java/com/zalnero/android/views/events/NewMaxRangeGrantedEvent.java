/*
 * Carries one int, newMaxGrantedRange, which is zero until assigned.
 */
package com.zalnero.android.views.events;

public class NewMaxRangeGrantedEvent {
	public int newMaxGrantedRange;
}
