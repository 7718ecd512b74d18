package com.zalnero.android.exceptions;

public class DiscFullException extends Exception {
	
	/**
	 * thrown when binary content cannot be saved to disc
	 * caught in case the disc is full.
	 */
	public DiscFullException(){
    	  // Carries no message or cause; the type alone conveys the condition.
    	  super();
    }

}
