/*
 * Lets the user pick a picture from the camera or the gallery, and routes the result into
 * compression for upload. acquirePicture stores the requester in static state and shows a chooser
 * dialog, whose buttons call acquireGallery or acquireCamera to start an activity for a result.
 * onActivityResult runs on the app executor and passes either the returned gallery Uri or the
 * camera file kept in lastCameraRequest to PictureUploadPreparer.compressPictureForUpload,
 * together with the stored requester. Share intents go through handleSendImage: single images take
 * the same route, and multiple images only show a failure toast.
 */
package com.zalnero.android.pictureloading.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.zalnero.android.MainApplication;
import com.zalnero.android.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PictureUploadRequestor {
	
	/**
	 * Says which feature asked for a picture; it is kept in lastrequestor and passed on with the
	 * picture so later steps know its destination.
	 */
	public enum EPictureRequestor{
		TimeLinePostRequestor,
		ProfilePictureUploadRequestor,
		NoneSelected,
		MassUploadRequestor
	}
	
	/**
	 * File the camera app is told to write into. acquireCamera sets it, and both acquireGallery
	 * and each onActivityResult run clear it.
	 */
	public static File lastCameraRequest = null;
	/**
	 * Requester of the pending pick, shared by all callers, so a second acquirePicture before the
	 * first result arrives replaces it. It is reset to NoneSelected when the camera file cannot be
	 * created and by receiveresult.
	 */
	static EPictureRequestor lastrequestor = EPictureRequestor.NoneSelected;
	
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult: 0 for
	 * the camera, 1 for the gallery.
	 */
	private final static int CAMERA_REQUEST = 0;
	private static final int SELECT_PICTURE = 1;
	private static final int GALLERY_PICTURE = 1;
	protected static Uri mCapturedImageURI;
	
	public static void acquireCamera(EPictureRequestor requestor){
		Intent pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// The pattern runs from year to second, so the name prefix changes every second;
		// createTempFile then adds its own unique part and ".jpg".
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Runs before createTempFile, which throws IOException if storageDir does not exist.
		PictureUploadPreparer.makeCacheFolders();
		String fullfile = PictureUploadPreparer.zalnero_snapshot + timeStamp;
		try {
			File pictureFile = File.createTempFile(fullfile, ".jpg", PictureUploadPreparer.storageDir);
			// Kept statically because onActivityResult reads the snapshot from this file, not from
			// the returned intent.
			lastCameraRequest = pictureFile;
			Uri imageFileUri = Uri.fromFile(pictureFile);
			// EXTRA_OUTPUT makes the camera app write the full image to this file Uri.
			pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
			MainApplication.getCurrentActivityAppContext().startActivityForResult(pictureActionIntent, CAMERA_REQUEST);
		} catch (IOException e) {
			e.printStackTrace();
			// No activity was started, so no result will arrive; the requester is dropped and the
			// user is told.
			lastrequestor = EPictureRequestor.NoneSelected;
			Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.picture_upload_failed, Toast.LENGTH_LONG).show();
		 }
	}
	
	public static void acquireGallery(EPictureRequestor requestor){
		Intent galleryIntent = new Intent();
		galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
	    galleryIntent.setType("image/*");
	    galleryIntent.putExtra("return-data", true);
	    // Clears any earlier camera target, since a gallery result carries its Uri in the returned
	    // intent's data.
	    lastCameraRequest = null;
	    MainApplication.getCurrentActivityAppContext().startActivityForResult(galleryIntent, GALLERY_PICTURE);
	}

	
	/**
	 * Stores the requester before the dialog is shown, so it is already set when either button
	 * starts an activity; if the dialog is dismissed, nothing is started.
	 */
	public static void acquirePicture(final EPictureRequestor requestor){
		lastrequestor = requestor;
		AlertDialog.Builder myAlertDialog;
		// Below API 14 the dialog uses the plain activity context; from API 14 on it is wrapped in
		// the app's dialog style.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			myAlertDialog = new AlertDialog.Builder(MainApplication.getCurrentActivityAppContext());
		}else{
			myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog));
		}
		
		myAlertDialog.setTitle(R.string.upload_picture_option);
		myAlertDialog.setMessage(R.string.how_do_you_want_to_set_your_picture);
		// For profile pictures this replaces the generic message set just above.
		if(lastrequestor.equals(EPictureRequestor.ProfilePictureUploadRequestor)){
			myAlertDialog.setMessage(R.string.how_do_you_want_to_set_your_profile_picture);
		}
		
		myAlertDialog.setPositiveButton(R.string.gallery, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface arg0, int arg1) {
		    	acquireGallery(requestor);
		    	
		    }
		});
		myAlertDialog.setNegativeButton(R.string.camera, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface arg0, int arg1) {
		    	acquireCamera(requestor);
		    	
		    }
		});
		
		myAlertDialog.show();
	}
	
	/**
	 * Registers the file with the media scanner as JPEG, then compresses it using the stored
	 * requester and false as the last argument; the camera result path passes true there instead.
	 */
	public static void onPictureInsert(String picturepath){
		MediaScannerConnection.scanFile(MainApplication.getCurrentActivityAppContext(),
	            new String[] { picturepath }, new String[] { "image/jpeg" }, null);
		PictureUploadPreparer.compressPictureForUpload(Uri.fromFile(new File(picturepath)), lastrequestor, false);
	}
	
	public PictureUploadRequestor(){
	}
	
	/**
	 * Drops the pending requester so no later picture is tied to it.
	 */
	public void receiveresult(){
		lastrequestor = EPictureRequestor.NoneSelected;
	}
	
	/**
	 * Works on the executor. It handles only ACTION_SEND and ACTION_SEND_MULTIPLE with an "image/"
	 * MIME type; a null type or any other action is ignored.
	 */
	public static void handleSendImage(final Intent intent) {
		MainApplication.getExecutor().execute(new Runnable(){
			public void run(){
				String action = intent.getAction();
				String type = intent.getType();
				if (Intent.ACTION_SEND.equals(action) && type != null) {
				    if (type.startsWith("image/")) {
				        receiveImage(intent);
				    }
				} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
				    if (type.startsWith("image/")) {
				        receiveMultipleImages(intent);
				    }
				}
			}});
		}

		/**
		 * Reads the single shared Uri from EXTRA_STREAM in a further executor task; a missing
		 * stream does nothing. The picture gets whatever requester lastrequestor holds at that
		 * moment.
		 */
		private static void receiveImage(final Intent intent) {
			MainApplication.getExecutor().execute(new Runnable(){
				public void run(){
				    Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				    if (imageUri != null) {
				        receivePicture(imageUri);
				    }
				}});
			}

			private static void receiveMultipleImages(final Intent intent) {
				MainApplication.getExecutor().execute(new Runnable(){
				public void run(){
					ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (imageUris != null) {
						// The code is running on an executor thread, so the toast is posted to the
						// UI thread of the current activity.
						MainApplication.getCurrentActivityAppContext().runOnUiThread(new Runnable(){
							public void run(){
								Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.picture_upload_failed, Toast.LENGTH_LONG).show();
							}});
					    //TODO: allow multiple images when clicking the plus pic
					}
				}});
		}
		
		private static void receivePicture(Uri i) { // this function handles the on activity result of picture selecting
			if (i != null){
				PictureUploadPreparer.compressPictureForUpload(i, lastrequestor, false);
			}else{
				//Picture failure
				PictureUploadPreparer.compressPictureForUpload(i, lastrequestor, false);
			}
			
		}
	
	/**
	 * All handling runs on the executor. Gallery results pass data.getData() on; camera results
	 * use the stored file and pass true. A result that is not RESULT_OK only clears
	 * lastCameraRequest.
	 */
	public static void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		MainApplication.getExecutor().execute(new Runnable(){
			public void run(){
				if (resultCode == Activity.RESULT_OK) {
					if(requestCode == PictureUploadRequestor.GALLERY_PICTURE) {
						PictureUploadRequestor.receivePicture(data.getData());
					}
		         }
		         if (requestCode == PictureUploadRequestor.CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
		        	 if(lastCameraRequest != null){
		        		 Uri snapshotResource = Uri.fromFile(PictureUploadRequestor.lastCameraRequest);
		        	    PictureUploadPreparer.compressPictureForUpload(snapshotResource, lastrequestor, true);
		        	 }
		        	 
		        	    
		         }
		         // Cleared after every result, including cancelled ones, so a later camera result
		         // cannot reuse an old snapshot file.
		         lastCameraRequest = null;
		}});
	   }
}
