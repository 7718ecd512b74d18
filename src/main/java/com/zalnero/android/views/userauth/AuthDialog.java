/*
 * A plain dialog whose one change is that pressing Back clears UserAuth.locked before the normal
 * key handling runs, so the auth flow unlocks whenever Back is pressed here.
 */
package com.zalnero.android.views.userauth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class AuthDialog extends Dialog {

	public AuthDialog(Context context) {
		super(context);
	}

	public AuthDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public AuthDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:

			UserAuth.locked = false;
			break;

		}

		return super.onKeyDown(keyCode, event);
	}
}
