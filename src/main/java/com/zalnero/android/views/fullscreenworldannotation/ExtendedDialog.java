/*
 * Dialog that, whenever it is dismissed, stops the annotation's rate animation and unregisters
 * both the full-screen annotation and the comment renderer from the event bus, so neither keeps
 * getting events once the dialog is closed.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

import com.zalnero.android.MainApplication;

public class ExtendedDialog extends Dialog {
	private FullScreenWorldAnnotation fullScreenWorldAnnotation;
	private CommentRenderer commentRenderer;

	public ExtendedDialog(Context context, int theme,
			FullScreenWorldAnnotation fullScreenWorldAnnotation,
			CommentRenderer commentRenderer) {
		super(context, theme);
		this.fullScreenWorldAnnotation = fullScreenWorldAnnotation;
		this.commentRenderer = commentRenderer;
	}

	@Override
	public void dismiss() {
		try {
			if (fullScreenWorldAnnotation != null && fullScreenWorldAnnotation.rate != null) {
				fullScreenWorldAnnotation.rate.stopAnimating();
			}
			if (fullScreenWorldAnnotation != null)
				MainApplication.eventbus.unregister(fullScreenWorldAnnotation);
			if (commentRenderer != null)
				MainApplication.eventbus.unregister(commentRenderer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.dismiss();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key dismisses through the override above, so cleanup runs before the
			// default key handling.
			dismiss();
			break;

		}
		return super.onKeyDown(keycode, e);
	}
}
