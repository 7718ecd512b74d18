/*
 * Shows a list of picture URLs in a cancelable full-screen dialog with a swipeable pager, a page
 * indicator when there is more than one picture, rotation buttons, a caption, and save and pin
 * buttons. The pager adapter builds one zoomable view per URL and tags it with that URL, which the
 * rotation handler uses to find the visible page. Saving loads the current picture synchronously
 * on the shared executor, stamps a watermark and an author line onto a copy, writes a PNG to the
 * public pictures folder and asks the media scanner to index it. Work done off the main thread
 * reports back through the shared main-looper handler.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.customisations.views.LoadingImageView;
import com.zalnero.android.pictureloading.PictureDownloader;
import com.zalnero.android.views.events.AnnotationAddedToUserSavings;
import com.zalnero.worldannotation.WorldAnnotation;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;

/**
 * Zooms given image into a full screen popup.
 * 
 *
 */
public class FullscreenImage {
	
	
	
	/**
	 * Builds and shows the dialog; wa and currentUniqueNickName may both be null, which hides the
	 * save and pin buttons, and lastPosition picks the first page shown.
	 */
	public static void popupFullScreenImage(final List<String> picturesUrls, int lastPosition, String title, final WorldAnnotation wa, final String currentUniqueNickName) {
		final Dialog dialog = new Dialog(MainApplication.getCurrentActivityAppContext(), R.style.ZalneroImageFullscreenDialogStyle);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.popup_fullscreenimage);
		final HackyViewPager mViewPager = (HackyViewPager) dialog.findViewById(R.id.view_pager);
		FullscreenPicturesPagerAdapter mAdapter = new FullscreenPicturesPagerAdapter(picturesUrls);
		mViewPager.setAdapter(mAdapter);
		// The indicator is wired only for two or more pictures; with a single picture it stays
		// unattached.
		if (picturesUrls.size() > 1) {
			CirclePageIndicator mIndicator = (CirclePageIndicator) dialog.findViewById(R.id.indicator);
			mIndicator.setViewPager(mViewPager);
			mIndicator.setSnap(true);
			// no-op page change listener
			mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {

				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {

				}

			});
		}
		// Clamps the start page only when lastPosition exceeds the list size, e.g. 5 with three
		// URLs becomes page 2.
		mViewPager.setCurrentItem(lastPosition > picturesUrls.size() ? picturesUrls.size() - 1 : lastPosition);
		final ImageButton saveButton = (ImageButton)dialog.findViewById(R.id.download);
		saveButton.setOnClickListener(new View.OnClickListener() {
			// Time of the last export attempt, kept per listener, so a new attempt within one
			// second of the previous one is dropped; it is read and written on executor threads.
			long lastClick = 0;
			@Override
			public void onClick(final View v) {
				// The export runs on the executor so the synchronous picture load stays off the main thread.
				final int currentPic = mViewPager.getCurrentItem();
				MainApplication.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
				Bitmap watermark = null;
				Bitmap mergedBmp = null;
				try {
					// Only the annotation's author may export: a missing nickname or a different
					// unique nickname returns silently, without touching lastClick.
					if(currentUniqueNickName == null) {
						return;
					}
					if(!wa.annotatingUserNickName.uniqueNickName.equals(currentUniqueNickName)) {
						return;
					}
					// Debounce: returns if the previous attempt finished less than 1000 ms ago.
					if(System.currentTimeMillis() < lastClick + 1000)
					{
						return;
					}
					String url = picturesUrls.get(currentPic);
					// Name combines the annotation guid, page index and creation time, so
					// exporting the same page again targets the same file name.
					final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +"/Zalnero_Pictures/" + "Stapp_" +wa.guid+ "_Pic_" + currentPic +"_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(wa.localCreationDate) +".png");
					// mkdirs creates the full path including an entry with the file's own name,
					// and the delete below removes that entry or an earlier export of the same
					// name, leaving the parent folders for the output stream.
					file.mkdirs();
					
					if(file.exists())
					{
						file.delete();
					}
					
					 // Blocking load through the shared image loader; a null result or any failure
					 // lands in the catch below, which recycles whatever bitmaps exist and shows a
					 // failure toast.
					 Bitmap picToBeExported = PictureDownloader.getImageLoader().loadImageSync(url);
					 // Drawing goes onto a fresh bitmap of the same size and config, so the
					 // watermark and text are not drawn onto the loaded bitmap.
					 mergedBmp = Bitmap.createBitmap(picToBeExported.getWidth(), picToBeExported.getHeight(),picToBeExported.getConfig());
					 Canvas canvas = new Canvas(mergedBmp);
					 canvas.drawBitmap(picToBeExported, 0, 0, null);
					// Grab the watermark
					 watermark = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.watermark);
					final int WATERMARK_OFFSET_X = 8;
				    final int WATERMARK_OFFSET_Y = 8;
				    // Grab the dimension values for positioning
				    final int b_width = canvas.getHeight() - watermark.getHeight()
				            - WATERMARK_OFFSET_X;
				    final int b_height = canvas.getWidth() - watermark.getWidth()
				            - WATERMARK_OFFSET_Y;
				    // Draw the watermark onto the original image
				    canvas.drawBitmap(watermark, b_height, b_width, null);
				    // Recycled and nulled right after drawing, so the catch block does not recycle
				    // it a second time.
				    watermark.recycle();
				    watermark=null;
				    // Grab the text, set the color, size, shadow and position
				    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				    paint.setColor(0xDD3D3D3D);
				    paint.setTextSize(16f);
				    paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
				    final int TEXT_OFFSET_X = 8;
				    final int TEXT_OFFSET_Y = 8;
				    final Rect bounds = new Rect();
				    // The caption uses the author's display nickname, not the unique nickname
				    // checked above.
				    String gtext = res.getString(R.string.stapp_made_by)+" " + wa.annotatingUserNickName.nickName;
				    paint.getTextBounds(gtext, 0, gtext.length(), bounds);
				    // Text ends 8 px left of the watermark with its baseline 16 px above the
				    // bottom edge; with x 892 and a 120 px wide text, x is 892-120-8 = 764 and the
				    // baseline is 800-16 = 784.
				    final int t_width = b_height - bounds.width() - TEXT_OFFSET_X;
				    final int t_height = canvas.getHeight() - TEXT_OFFSET_Y
				            - TEXT_OFFSET_Y;
				    canvas.drawText(gtext, t_width, t_height, paint);
				    
					 FileOutputStream outputStream = new FileOutputStream(file);
					 // The stream is closed even when compression throws; the exception still
					 // reaches the catch.
					 try {
						 mergedBmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					 }
					 finally {
						 outputStream.close();
					 }

					 mergedBmp.recycle();
					 mergedBmp=null;
					 // The media scan runs as a separate executor task so the file appears in the
					 // gallery; the success toast is posted without waiting for it.
					 MainApplication.getExecutor().execute( new Runnable() {
							
							@Override
							public void run() {
								MediaScannerConnection.scanFile(MainApplication.getCurrentActivityAppContext(), new String[] { file.getPath() }, new String[] { "image/png" }, null);
								
						}
					});
					// Toasts are posted through mHandler because this code runs on an executor
					// thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(v.getContext(), R.string.downloaded_to_gallery, Toast.LENGTH_SHORT).show();
						}
					});
				}
				catch(Exception e) {
					e.printStackTrace();
					if(watermark != null) {
						watermark.recycle();
					}
					if(mergedBmp != null) {
						mergedBmp.recycle();
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(v.getContext(), R.string.failed, Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Reached after both success and failure, so a failed export also starts the
				// one-second wait.
				lastClick = System.currentTimeMillis();
				}
				});
		}
		});
		final ImageButton pinButton = (ImageButton)dialog.findViewById(R.id.pinWa);
		pinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{
					if(currentUniqueNickName == null)
					{
						return;
					}
					// Adds the pinned rate action to the annotation open in
					// FullscreenWorldannotationWrapper, only when rate actions are loaded, it is
					// not yet pinned and the viewer is not the author; any exception is printed
					// and ignored.
					if(wa.myRateActions != null && !wa.isRatedByMeWithAction("pinned") && !wa.annotatingUserNickName.uniqueNickName.equals(currentUniqueNickName) )
					{
						FullscreenWorldannotationWrapper.getFullscreeWA().addRateAction("pinned");
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Runs even when the rate action was skipped, as long as a nickname is present:
				// the savings event is posted from the executor, then the pin button is hidden on
				// the main thread.
				MainApplication.getExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						MainApplication.eventbus.post(new AnnotationAddedToUserSavings(wa));
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								pinButton.setVisibility(View.INVISIBLE);
						}});
					}
				});
					
			}
			
		});
		// Not yet saved shows only pin; saved and authored by the viewer shows only save; saved
		// but authored by someone else leaves both as the layout sets them; no annotation or
		// viewer hides both.
		if(wa != null && currentUniqueNickName != null) {
			if(!wa.isSavedByYou()) {
				saveButton.setVisibility(View.INVISIBLE);
				pinButton.setVisibility(View.VISIBLE);
			}
			else if(wa.isSavedByYou() && currentUniqueNickName != null && wa.annotatingUserNickName.uniqueNickName.equals(currentUniqueNickName)) {
				saveButton.setVisibility(View.VISIBLE);
				pinButton.setVisibility(View.INVISIBLE);
			}
		}
		else {
			saveButton.setVisibility(View.INVISIBLE);
			pinButton.setVisibility(View.INVISIBLE);
		}
		ImageButton cancelButton = (ImageButton)dialog.findViewById(R.id.fullscreen_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
		}
		});
		TextView messageTextView = (TextView) dialog.findViewById(R.id.fullscreen_message);
		// A non-empty title is shown with an @ prefix; otherwise the caption is the creation date,
		// " @ " and the place name, and if wa or a field is missing the exception is swallowed and
		// the caption keeps whatever was built, possibly empty.
		if ((title != null) && (!title.isEmpty())) {
			messageTextView.setText("@" +title);
			messageTextView.setVisibility(View.VISIBLE);
		} else {
			String watitle = "";
			try {
				String locationCreationDate = new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(wa.localCreationDate);
				watitle = watitle + locationCreationDate;
				watitle = watitle + " @ " + wa.placeOrHappening.usedName;
			}
			catch(Exception ex) {
				//ignore
			}
			messageTextView.setText(watitle);
			messageTextView.setVisibility(View.VISIBLE);
		}

		// Rotates the Picture to the left or right (only for Android >= 3.0)
		if (Build.VERSION.SDK_INT >= 11) {

			View.OnClickListener rotationListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Finds the visible page by the URL tag set in the adapter; if the list holds
					// the same URL twice, the first matching view is the one rotated.
					PhotoView photoView = (PhotoView) mViewPager.findViewWithTag(picturesUrls.get(mViewPager
							.getCurrentItem()));

					switch (v.getId()) {
					case R.id.leftrotate:
						// Each click adds a further quarter turn, negative for left and positive
						// for right.
						photoView.setRotationBy(-90f);
						break;
					case R.id.rightrotate:
						photoView.setRotationBy(90f);
						break;

					default:
						break;
					}

				}
			};
			ImageButton leftRotateButton = (ImageButton) dialog.findViewById(R.id.leftrotate);
			leftRotateButton.setOnClickListener(rotationListener);

			ImageButton rightRotateButton = (ImageButton) dialog.findViewById(R.id.rightrotate);
			rightRotateButton.setOnClickListener(rotationListener);
			}
			else {
				// Older platforms hide both rotation buttons instead of wiring them.
				ImageButton leftRotateButton = (ImageButton) dialog.findViewById(R.id.leftrotate);
				leftRotateButton.setVisibility(View.GONE);
				
				ImageButton rightRotateButton = (ImageButton) dialog.findViewById(R.id.rightrotate);
				rightRotateButton.setVisibility(View.GONE);	
			}
		
		dialog.show();
	}

	/**
	 * Single picture with no annotation and no viewer, so save and pin are hidden and the
	 * indicator stays unattached.
	 */
	public static void popupFullScreenImage(String urlImage, String title) {
		List<String> singleUrlList = new ArrayList<String>();
		singleUrlList.add(urlImage);
		popupFullScreenImage(singleUrlList, 0, title, null, null);
		
	}

	
	
	
	/**
	 * Creates one zoomable picture view per URL wrapped in a RelativeLayout; that wrapper is the
	 * page key, which isViewFromObject compares by identity and destroyItem removes.
	 */
	static class FullscreenPicturesPagerAdapter extends PagerAdapter {
		
		private List<String> urls;


		
		public FullscreenPicturesPagerAdapter(List<String> context) {

			// Keeps the caller's list by reference without copying it.
			this.urls = context;

		}
		
		@Override
		public int getCount() {
			return urls.size();
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			final int internalPosition = position;
			
			PhotoView photoView = new PhotoView(container.getContext());
			// The URL tag serves both the refresh listener below and the rotation lookup in
			// popupFullScreenImage.
			photoView.setTag(urls.get(internalPosition));
			photoView.setRefreshButtonClickedListner(new LoadingImageView.RefreshButtonClickedListner() {
				
				@Override
				public void onRefreshButtonClicked(LoadingImageView view, ImageLoader imgloader) {
					// Retries the load using the URL kept in the view's tag.
					imgloader.displayImage((String)view.getTag(), view);
					
				}
			});
			PictureDownloader.getImageLoader().displayImage(urls.get(internalPosition), photoView);
			RelativeLayout relativeLayout = new RelativeLayout(container.getContext());
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			photoView.setLayoutParams(lp);
			relativeLayout.addView(photoView);
			container.addView(relativeLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Called after the wrapper is added to the pager, so the picture view already has its
			// parent layout.
			photoView.addLoadingIndicatorParentRealtiveLayout(PictureDownloader.getImageLoader(), R.drawable.ic_action_refreshimage_bright);
			return relativeLayout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		
	}

	/**
	 * Main-looper handler shared by all dialogs, used to post toasts and visibility changes from
	 * executor threads.
	 */
	static final Handler mHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Resolved once when the class is initialized, so the application context must exist by then.
	 */
	static final Resources res = MainApplication.getAppContext().getResources();
	


	
}
