package com.zalnero.android.events;

/**
 * Implementers get events as Object and must check the type themselves.
 */
public interface EventReceiver {

	/**
	 * Parameters are left generic so you can use the event types for what you want.
	 * @param event
	 */
	public void receiveEvent(Object event);
	
}
