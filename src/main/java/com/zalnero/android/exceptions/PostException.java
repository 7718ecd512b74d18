package com.zalnero.android.exceptions;

public class PostException extends Exception {
	
	private Object objecttopost;
	private Exception originalreason;
	
	/**
	 * This exception is thrown when for some reason a UserDataObject could not be added to the locacl database.
	 * This indicates that the obect is transient and if it was to be added to a table with a forein-key would not actually show in the results of that list.
	 * Such lists will have to apply custom logic to handle these as part of the application functionality.
	 * Generally, this ought to be considered a fatal error that puts the application into an out-of-memory condition
	 * in which it should alert the user of it's rash to delete and recreate the database. It should also be serious enough to warn
	 * the user to ensure that data has been synchronised with an external server before doing so.
	 * @param objecttopost
	 * @param originalreason The reason the object could not be added to the database 
	 */
	public PostException(Object objecttopost, Exception originalreason){
		// No message or cause is passed to super, so getMessage() and getCause() return null. The
		// failure reason is reachable only through getOriginalreason().
		this.objecttopost = objecttopost;
		this.originalreason = originalreason;
		
	}
	/**
	 * Returns the object that could not be stored, as it was passed in.
	 */
	public Object getObjectTopost(){
		return objecttopost;
	}
	
	public Exception getOriginalreason(){
		return originalreason;
	}

}
