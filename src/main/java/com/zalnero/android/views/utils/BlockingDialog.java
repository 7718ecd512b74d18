/*
 * Shows a full-screen dialog over the current activity that the back key cannot close, optionally
 * with a line of text, and dismisses it by itself after 30 seconds unless the caller did so
 * earlier. The int constants pick the overlay colour, and showBlockingDialog returns the dialog so
 * the caller can dismiss it when its work ends.
 */
package com.zalnero.android.views.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;

@SuppressWarnings("ALL")
public class BlockingDialog extends Dialog {
	/**
	 * Dark, semi-transparent background.
	 */
	public static final int DARK_TRANSPARENT = 1;

	/**
	 * Light, semi-transparent background.
	 */
	public static final int LIGHT_TRANSPARENT = 2;

	/**
	 * Fully transparent background.
	 */
	public static final int TRANSPARENT = 3;

	public BlockingDialog(Activity activity, int theme) {
		super(activity, theme);
	}

	/**
	 * Returning true for KEYCODE_BACK consumes the key, so it never cancels the dialog; every
	 * other key goes to Dialog's default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean useall = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				return useall;

			default:
				useall = super.onKeyDown(keyCode, event);
				break;
		}

		return useall;
	}

	public static Dialog showBlockingDialog(int backgroundtype) {
		return showBlockingDialog(backgroundtype, null);
	}

	public static Dialog showBlockingDialog(int backgroundtype, String text) {
		final BlockingDialog blockingDialog;
		blockingDialog = new BlockingDialog(MainApplication.getCurrentActivityAppContext(), R.style.OpaqueFullScreenDialog);

		blockingDialog.setContentView(R.layout.blocker);
		TextView textView = (TextView) blockingDialog.findViewById(R.id.textview);

		// Colours are ARGB: alpha 0xE0 (224 of 255) gives a nearly opaque black or white, alpha 0
		// a fully clear layer; unknown types fall back to dark.
		switch (backgroundtype) {
			case DARK_TRANSPARENT:
				((RelativeLayout) blockingDialog.findViewById(R.id.blockerlayout)).setBackgroundColor(0xE0000000);
				break;

			case LIGHT_TRANSPARENT:
				((RelativeLayout) blockingDialog.findViewById(R.id.blockerlayout)).setBackgroundColor(0xE0FFFFFF);
				break;

			case TRANSPARENT:
				((RelativeLayout) blockingDialog.findViewById(R.id.blockerlayout)).setBackgroundColor(0x00000000);
				break;

			default:
				((RelativeLayout) blockingDialog.findViewById(R.id.blockerlayout)).setBackgroundColor(0xE0000000);
				break;
		}
		if (text != null && !text.equals("")) {
			blockingDialog.setTitle(text);
			textView.setText(text);
			textView.setVisibility(View.VISIBLE);
		}
		blockingDialog.show();

		final Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The check makes the timer harmless when the caller has already dismissed the
				// dialog.
				if (blockingDialog.isShowing()) {
					Log.d("Blocker", "blockingDialog auto dismiss after 30 seconds");
					blockingDialog.dismiss();
				}
			}
		}, 30000);
		return blockingDialog;
	}
}
