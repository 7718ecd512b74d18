/*
 * Checked exception telling callers the stored GCM ID must be obtained again.
 */
package com.zalnero.android.gcm;

public class RegistrationNeededException extends Exception {
	public RegistrationNeededException() {
		super();
	}
}
