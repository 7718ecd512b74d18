/*
 * Stand-in for uk.co.senab.photoview.PhotoView as the app calls it (an image view with the app's
 * loading indicator and a rotation step), which no registry serves in this form.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;

import com.zalnero.android.customisations.views.LoadingImageView;

public class PhotoView extends LoadingImageView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** turns the picture by the given degrees */
	public void setRotationBy(float degrees) {
		setRotation((getRotation() + degrees) % 360);
	}
}
