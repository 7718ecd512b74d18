/*
 * Checked exception with an empty constructor and one that stores a caller-supplied message for
 * getMessage.
 */
package com.zalnero.android.views.poststapp.exceptions;

public class MissingLocationInPostException extends Exception {

	private static final long serialVersionUID = -6353934966876187683L;

	public MissingLocationInPostException() {
	}
	
	public MissingLocationInPostException(String errormessage) {
		super(errormessage);
	}

}
