/*
 * Takes an inbound ACTION_SEND intent of type text/plain and replaces every "@" in its text with
 * "(at)". It then passes the result to the rest of the app by posting a SharedTextEvent on the
 * application event bus, from a task run on the shared executor.
 */
package com.zalnero.android.views.share.inbound;

import android.content.Intent;
import android.util.Log;

import com.zalnero.android.MainApplication;
import com.zalnero.android.views.events.SharedTextEvent;

public class ShareTextReceiver {

    public static void handleSendText(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();

        // Intents with another action, a null type, any type other than text/plain, or no
        // EXTRA_TEXT are ignored without any logging.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    Log.i(ShareTextReceiver.class.getName(), "text share received: " + sharedText);
                    if (sharedText.contains("@"))
                    {
                        sharedText = sharedText.replaceAll("@", "(at)");
                        Log.i(ShareTextReceiver.class.getName(), "text share @ replaced. new string: " + sharedText);
                    }
                    final String share = sharedText;
                    // The event is posted from the executor rather than from the caller's thread,
                    // so subscribers receive it asynchronously after this method has returned.
                    MainApplication.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            SharedTextEvent event = new SharedTextEvent();
                            event.text = share;
                            MainApplication.eventbus.post(event);
                        }
                    });
                }
            }
        }
    }
}
