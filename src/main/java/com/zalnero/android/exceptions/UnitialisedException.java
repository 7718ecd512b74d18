/*
 * Checked exception whose reason string becomes the detail message.
 */
package com.zalnero.android.exceptions;

public class UnitialisedException extends Exception {
	
	public UnitialisedException(String reason){
    	  super(reason);
    }

}
