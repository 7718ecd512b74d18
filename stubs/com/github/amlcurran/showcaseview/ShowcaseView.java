/*
 * Stand-in for com.github.amlcurran.showcaseview.ShowcaseView (5.4.3 in the changed form the app
 * calls, with Builder.setDialogAsRootView), which no registry serves in this form: a tip laid over
 * the screen (or over a dialog) with a title and a text next to its target view; a tap hides it. A
 * single-shot tip shows only once.
 */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class ShowcaseView extends RelativeLayout {

	private final TextView title;
	private final TextView text;
	private OnShowcaseEventListener listener;
	private ViewTarget target;

	ShowcaseView(Activity activity) {
		super(activity);
		setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
		LinearLayout texts = new LinearLayout(activity);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		title = new TextView(activity);
		title.setTextColor(Color.WHITE);
		title.setTextSize(22);
		text = new TextView(activity);
		text.setTextColor(Color.WHITE);
		texts.addView(title);
		texts.addView(text);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		addView(texts, params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			hide();
		}
		return true;
	}

	public void hide() {
		if (listener != null) {
			listener.onShowcaseViewHide(this);
		}
		setVisibility(GONE);
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (listener != null) {
			listener.onShowcaseViewDidHide(this);
		}
	}

	public static class Builder {

		private final Activity activity;
		private final ShowcaseView showcaseView;
		private Dialog dialog;
		private long singleShotId = -1;

		public Builder(Activity activity, boolean useNewStyle) {
			this.activity = activity;
			this.showcaseView = new ShowcaseView(activity);
		}

		public Builder setContentTitle(int titleRes) {
			showcaseView.title.setText(titleRes);
			return this;
		}

		public Builder setContentText(int textRes) {
			showcaseView.text.setText(textRes);
			return this;
		}

		/** the theme of the tip; this one always shows white text on a dark veil */
		public Builder setStyle(int theme) {
			return this;
		}

		public Builder setTarget(ViewTarget target) {
			showcaseView.target = target;
			return this;
		}

		public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
			showcaseView.listener = listener;
			return this;
		}

		public Builder singleShot(long shotId) {
			singleShotId = shotId;
			return this;
		}

		/** a tap anywhere hides the tip, which it always does here */
		public Builder hideOnTouchOutside() {
			return this;
		}

		/** lays the tip over the dialog instead of the activity */
		public Builder setDialogAsRootView(Dialog dialog) {
			this.dialog = dialog;
			return this;
		}

		/** shows the tip, unless it is a single shot shown before */
		public ShowcaseView build() {
			if (singleShotId != -1 && ShotStateStore.hasSingleShot(activity, singleShotId)) {
				return showcaseView;
			}
			if (singleShotId != -1) {
				ShotStateStore.storeSingleShot(activity, singleShotId);
			}
			View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
			((ViewGroup) root).addView(showcaseView,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if (showcaseView.listener != null) {
				showcaseView.listener.onShowcaseViewShow(showcaseView);
			}
			return showcaseView;
		}
	}
}
