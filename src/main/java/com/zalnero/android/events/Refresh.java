package com.zalnero.android.events;

/**
 * Has no fields; receiving an instance is itself the signal to refresh.
 */
public class Refresh {

	/**
	 * causes the current content to be refreshed.
	 * The reason for this can be that connectivity is now available
	 * or that the underlying data has changed. 
	 * (typically an action of the user has changed the underlying data).  
	 * 
	 * The corresponding view can be retuned to fit new number of elements.
	 *
	 *
	 */
	
}
