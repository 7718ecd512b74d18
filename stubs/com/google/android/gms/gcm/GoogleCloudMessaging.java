/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging), which no
 * registry serves: a plain stand-in of the push service. register() hands out this installation's
 * registration id (made once, then kept); messages arrive as the com.google.android.c2dm.intent.RECEIVE
 * broadcasts a test or the push service sends, whose "message_type" extra names their type.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String PREFS = "com.google.android.gms.gcm";
	private static final String REGISTRATION_ID = "registrationId";

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** @return the registration id of this installation for the senders */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		String id = prefs.getString(REGISTRATION_ID, null);
		if (id == null) {
			id = "gcm-" + UUID.randomUUID();
			prefs.edit().putString(REGISTRATION_ID, id).commit();
		}
		return id;
	}

	/** the registration id is dropped; the next register() hands out a new one */
	public synchronized void unregister() throws IOException {
		prefs.edit().remove(REGISTRATION_ID).commit();
	}

	/** @return the type of a received message; a message without one is an ordinary message */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
