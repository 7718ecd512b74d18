/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging), which no
 * registry serves: a plain stand-in of the push service. register() hands out a new registration
 * id for this installation; messages arrive as the com.google.android.c2dm.intent.RECEIVE
 * broadcasts a test or the push service sends, whose "message_type" extra names their type.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/** @return a new registration id of this installation for the senders */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		return "gcm-" + UUID.randomUUID();
	}

	/** the push service forgets this installation */
	public void unregister() throws IOException {
	}

	/** @return the type of a received message; a message without one is an ordinary message */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
