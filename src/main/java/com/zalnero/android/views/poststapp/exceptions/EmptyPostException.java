/*
 * Checked exception type adding only a serialization version identifier to Exception.
 */
package com.zalnero.android.views.poststapp.exceptions;

public class EmptyPostException extends Exception {

	private static final long serialVersionUID = -4348188272633976436L;

	}
