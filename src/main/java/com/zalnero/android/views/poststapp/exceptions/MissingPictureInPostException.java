/*
 * Checked exception type adding only a serialization version identifier to Exception.
 */
package com.zalnero.android.views.poststapp.exceptions;

public class MissingPictureInPostException extends Exception {

	private static final long serialVersionUID = 168733636832438488L;

	}
