/*
 * ImageView that puts a small progress spinner and a clickable refresh button over itself, added
 * as siblings in its parent RelativeLayout. addLoadingIndicatorParentRealtiveLayout must run
 * first: it creates both views and stores the ImageLoader, and until then progressBar is null and
 * the state methods do nothing. After that, setLoading shows the spinner, loadingFinished hides
 * both views, and loadingFailed shows the refresh button. A click on the button is forwarded with
 * this view and the loader to the registered listener. Hiding the image also hides both overlays
 * and cancels the loader's display task for it.
 */
package com.zalnero.android.customisations.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnero.android.R;

public class LoadingImageView extends ImageView {

	/**
	 * Receives both the view and its loader, so the listener can start the load again.
	 */
	public interface RefreshButtonClickedListner {
		void onRefreshButtonClicked(LoadingImageView loadingImageView,
				ImageLoader imgloader);
	}

	private ImageButton errorImage;
	private ProgressBar progressBar;
	/**
	 * Set when the overlays are created; passed to the refresh listener and used by setVisibility
	 * to cancel a pending display.
	 */
	ImageLoader imgloader;

	/**
	 * Keeps the two overlays from being added to the parent more than once.
	 */
	private boolean layoutadded = false;
	private RefreshButtonClickedListner refreshButtonClickedListener;

	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingImageView(Context context) {
		super(context);
	}

	public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Any exception, for example a parent that is not a RelativeLayout, is swallowed and
	 * layoutadded stays false, so a later setLoading or loadingFailed tries again.
	 */
	private void ensureViewsAddedToLayout() {
		try {
			if (!layoutadded) {
				RelativeLayout mainLayout = (RelativeLayout) this.getParent();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_TOP, this.getId());
				params.addRule(RelativeLayout.ALIGN_LEFT, this.getId());
				int width = this.getLayoutParams().width;
				// A width or height of 0 or -1 (MATCH_PARENT) gives no useful top-left anchor, so
				// both overlays are centred in the parent instead.
				if ((this.getLayoutParams() == null)
						|| (this.getLayoutParams().width == 0)
						|| (this.getLayoutParams().height == 0)
						|| (this.getLayoutParams().width == -1)
						|| (this.getLayoutParams().height == -1)) {
					params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					progressBar.setLayoutParams(params);
					errorImage.setLayoutParams(params);
				}
				// Both views share one params object, so they sit at the same spot.
				mainLayout.addView(progressBar, params);
				mainLayout.addView(errorImage, params);
				layoutadded = true;
			}
		} catch (Exception ignore) {
		}
	}

	public void addLoadingIndicatorParentRealtiveLayout(ImageLoader imgloader,
			int resIdOfLoadingDrawable) {
		// Loading Indicator

		if (progressBar == null) {
			// Both overlays are created only once; later calls reuse them and only reset the icon,
			// the listener and the visibility.
			progressBar = new ProgressBar(getContext(), null,
					android.R.attr.progressBarStyleSmall);
			errorImage = new ImageButton(getContext());
		}
		progressBar.setVisibility(View.GONE);

		// The given drawable becomes the refresh icon; the one-argument overload passes
		// R.drawable.ic_action_refreshimage_dark.
		errorImage.setImageResource(resIdOfLoadingDrawable);
		errorImage.setBackgroundColor(Color.TRANSPARENT);
		errorImage.setOnClickListener(refreshclicklistner);
		errorImage.setVisibility(View.GONE);

		// If the view has no parent yet, adding fails quietly and is retried later by setLoading
		// or loadingFailed.
		ensureViewsAddedToLayout();
		this.imgloader = imgloader;
	}

	public void addLoadingIndicatorParentRealtiveLayout(ImageLoader imgloader) {
		addLoadingIndicatorParentRealtiveLayout(imgloader,
				R.drawable.ic_action_refreshimage_dark);
	}

	View.OnClickListener refreshclicklistner = new View.OnClickListener() {// Create
		// an
		// anonymous
		// implementation
		// of
		// OnClickListener
		@Override
		public void onClick(View v) {
			if (refreshButtonClickedListener != null) {
				refreshButtonClickedListener.onRefreshButtonClicked(
						LoadingImageView.this, imgloader);
			}
		}
	};

	public void setRefreshButtonClickedListner(RefreshButtonClickedListner listener) {
		this.refreshButtonClickedListener = listener;
	}

	public void arangeProgressbar() {
	}
	
	/**
	 * Hides both overlays without cancelling anything in the loader.
	 */
	public void reset() {
		if (progressBar != null) {// indicates proper initialisation
			progressBar.setVisibility(View.GONE);
			errorImage.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setVisibility(int v) {
	        super.setVisibility(v);
			// Only values other than VISIBLE reach the overlays; showing the image again does not
			// restore a spinner or button, so the caller must call setLoading or loadingFailed
			// again.
			if (v!= View.VISIBLE){
				if (progressBar != null) {// indicates proper initialisation
					progressBar.setVisibility(v);
					errorImage.setVisibility(v);
				}
				if (imgloader != null) {
				imgloader.cancelDisplayTask(this);
				}
			}
	}

	public void setLoading() {
		if (progressBar != null) {// indicates proper initialisation
			// The spinner is shown only while the image itself is visible.
			if (this.getVisibility() == View.VISIBLE) {
				try {
					ensureViewsAddedToLayout();
					errorImage.setVisibility(View.GONE);

					// The params are rebuilt on every call, so the spinner follows any size change
					// since the overlays were added.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_TOP, this.getId());
					params.addRule(RelativeLayout.ALIGN_LEFT, this.getId());
					if ((this.getLayoutParams() == null)
							|| (this.getLayoutParams().width == 0)
							|| (this.getLayoutParams().height == 0)
							|| (this.getLayoutParams().width == -1)
							|| (this.getLayoutParams().height == -1)) {
						params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					}
					progressBar.setLayoutParams(params);
					progressBar.setVisibility(View.VISIBLE);
				} catch (Exception ignore) {
				}
			}
		}
	}

	public void loadingFinished() {
		if (progressBar != null) {// indicates proper initialisation
			errorImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}

	public void loadingFailed() {
		if (progressBar != null && errorImage!=null)  {// indicates proper initialisation
			// Like setLoading, but hides the spinner and shows the refresh button, placed by the
			// same anchor-or-centre rule.
			if (this.getVisibility() == View.VISIBLE) {
				try {
					ensureViewsAddedToLayout();
					progressBar.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_TOP, this.getId());
					params.addRule(RelativeLayout.ALIGN_LEFT, this.getId());
					if ((this.getLayoutParams() == null)
							|| (this.getLayoutParams().width == 0)
							|| (this.getLayoutParams().height == 0)
							|| (this.getLayoutParams().width == -1)
							|| (this.getLayoutParams().height == -1)) {
						params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						errorImage.setLayoutParams(params);
					}
					errorImage.setLayoutParams(params);
					errorImage.setVisibility(View.VISIBLE);
				} catch (Exception ignore) {
				}
			}
		}
	}
}
