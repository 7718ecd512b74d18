package com.zalnero.android.exceptions;

public class ElementCreationvalidationException extends Exception {
	
	/**
	 * whenever something went wrong that can be explained to thee end-user.
	 * The end-user may have access to the internet-connection to elesewhere that is within the users control so that he can resolve.
	 * This message can be presented to the end-user. Regular exceptions might indicate a system failure or a condition that is beyond the end-users control.
	 * @param detailmessage This string can be presented to the end-user. Specifically localy to avoid superfluous detail leaking from sources such as remote servvers 
	 */
	public ElementCreationvalidationException(String detailmessage){
    	  // The message becomes getMessage(), so it should already be localised text fit to show
    	  // to the end user.
    	  super(detailmessage);
    }

}
