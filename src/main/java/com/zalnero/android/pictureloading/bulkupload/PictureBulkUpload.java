/*
 * Handles bulk picture upload. requestPictureGallery checks the user is authenticated and may show
 * a one-time explanation, then opens a multi-select gallery. The selected paths come back through
 * onActivityResult, which opens a fullscreen tag dialog; its upload button passes photos, cleaned
 * tags and an optional request guid to WorldannotationAutoCreation. stapprequestGuid carries the
 * guid from request to upload and is cleared after upload or cancel.
 */
package com.zalnero.android.pictureloading.bulkupload;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalnero.android.MainApplication;
import com.zalnero.android.R;
import com.zalnero.android.activity.ZalneroMainActivity;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;
import com.zalnero.android.serverapi.api.client.AuthorisationTypes;
import com.zalnero.android.views.utils.ViewHelpers;
import com.zalnero.generaldatatypes.Tag;
import com.zalnero.worldannotation.request.GcmUserWorldAnnotationRequest;
import com.tangxiaolv.telegramgallery.GalleryActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import org.springframework.social.MissingAuthorizationException;

public class PictureBulkUpload {

	/**
	 * Request code the gallery is opened with, identifying its result.
	 */
	public static final int SELECT_PICTURES_FROM_TELEGRAM_GALLERY = 634;
	/**
	 * Preference key; once true, the explanation dialog is skipped.
	 */
	private static final String dontaskagain = "no_bulk_upload_explainer";
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	private static final Resources res = MainApplication.getAppContext().getResources();
	private static final SharedPreferences prefs = MainApplication.getAppContext().getSharedPreferences(
		      "com.zalnero.android.app", Context.MODE_PRIVATE);

	/**
	 * A null intent is ignored. A missing or empty PHOTOS list shows a retry toast instead of the
	 * tag dialog.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null){
			List<String> photos = (List<String>) data.getSerializableExtra("PHOTOS");
			if (photos == null || photos.isEmpty()){
				Toast.makeText(MainApplication.getCurrentActivityAppContext(), R.string.something_went_wrong_try_again, Toast.LENGTH_LONG).show();
				return;
			}
			askForUploadAndTags(photos);
		}
	}
	
	
	

	
	/**
	 * Shared between the static methods and the dialog callbacks, so only one pending guid exists
	 * at a time.
	 */
	static String stapprequestGuid = null;  
	/**
	 * Clears any guid left from an earlier request, so a plain bulk upload is not tied to one.
	 */
	public static void requestPictureGallery() {
		stapprequestGuid = null;
		requestPictureGallery(null);
	}
	
	/**
	 * A null contribution keeps whatever guid is already stored.
	 */
	public static void requestPictureGallery(GcmUserWorldAnnotationRequest gcmContribution) {
		if(gcmContribution != null){
			stapprequestGuid = gcmContribution.guid;
		}

		// If the role check or any later step throws, the exception is swallowed and nothing is
		// shown.
		try{
			// Check role
			AndroidZalneroAPIHelper.getAuthorisationChecker().hasAnyRole(AuthorisationTypes.AUTHENTICATED_USER);
			
			if (prefs.getBoolean(dontaskagain, false)) {
				startActivity();
		        return;
			}
			

			AlertDialog.Builder dialog = new AlertDialog.Builder(
							new ContextThemeWrapper(MainApplication
									.getCurrentActivityAppContext(),
									R.style.Zalnero_Default_Dialog));
			dialog.setTitle(R.string.bulkupload);
			dialog.setMessage(R.string.bulkupload_explanation);
			dialog.setCancelable(true);
			
			// Stores the preference before opening the gallery, so later calls skip this dialog.
			dialog.setNegativeButton(R.string.dont_show_this_again,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							prefs.edit().putBoolean(dontaskagain, true).commit();
							startActivity();
						}
					});
			
			dialog.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							try{
								startActivity();
								
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					});
			dialog.show();
		
		}catch (MissingAuthorizationException ex) {
		}
		 catch (Exception ex) {
			}
		
	
	}
	
	private static void startActivity(){
		// General config
		String[] imageMimeTypes = new String[]{"image/gif","video/mpeg"};
		// Caps one selection at 80 items.
		int maxImageCount = 80;
		boolean forcedSelection = false;
		GalleryActivity.openActivity(MainApplication.getCurrentActivityAppContext(), imageMimeTypes, forcedSelection, maxImageCount, SELECT_PICTURES_FROM_TELEGRAM_GALLERY);
	}
	
	/**
	 * Builds the non-cancelable fullscreen tag dialog. Only the confirmed cancel or the upload
	 * button closes it.
	 */
	private static void  askForUploadAndTags(final List<String> photos){
		
		final Dialog dialog = new Dialog(MainApplication.getCurrentActivityAppContext(), R.style.ZalneroFullscreenDialogStyle);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.popup_bulkuploadtags);

		ImageButton ibCancelBulkUpload = (ImageButton) dialog.findViewById(R.id.header_right_button);
		ibCancelBulkUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				  // Asks for confirmation first. OK closes any open sliding menu, dismisses the
				  // tag dialog and clears the guid.
				  new AlertDialog.Builder(new ContextThemeWrapper(MainApplication.getCurrentActivityAppContext(), R.style.Zalnero_Default_Dialog))
				 .setTitle(R.string.bulkupload)
				 .setMessage(R.string.cancel_bulkupload)
				 .setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface infoDialog, int which) {

					 }
				 })
				 .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
						 @Override
						 public void onClick(DialogInterface infoDialog, int which) {
							 try{
							  // If the current activity is not a ZalneroMainActivity, the cast
							  // fails and is swallowed; the dialog is still dismissed and the guid
							  // cleared.
							  SlidingMenu menu = ((ZalneroMainActivity)MainApplication.getCurrentActivityAppContext()).getSlidingMenu();
							   if (menu.isMenuShowing()) {
							    menu.toggle();
							   }
							  }catch(Exception ex){}
							  dialog.dismiss();
							  stapprequestGuid = null;
						 }
				 })
				.show();
				
			}

		});
		
		TextView tvMessage = (TextView) dialog.findViewById(R.id.message);
		// Fills the photo count into the localised text; two photos give the string formatted with
		// 2.
		String messageText = String.format(MainApplication.getAppContext().getResources().getString(R.string.add_some_tags_on_bulkupload),photos.size());
		tvMessage.setText(messageText);
		
		final TagGroup newTags = (TagGroup) dialog.findViewById(R.id.tag_group);

		final Button startBulkUploadButton = (Button) dialog.findViewById(R.id.startUploadButton);
		String buttonText = String.format(MainApplication.getAppContext().getResources().getString(R.string.bulkupload_x_pictures),photos.size());
		startBulkUploadButton.setText(buttonText);
		startBulkUploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try{
				// Submits text still typed in the input, so it is counted among the tags.
				newTags.submitTag();
				if(newTags != null && newTags.getTags() != null && newTags.getTags().length > 0){
					List<String> tagList = Arrays.asList(newTags.getTags());
					for( int i = 0; i<tagList.size(); i ++){
						// Tags containing a space are trimmed at both ends. Arrays.asList gives a
						// fixed-size list that still allows set.
						if( tagList.get(i).contains(" ")){
							String trimedTag = ViewHelpers.trimAllLeadingAndTailingWhiteSpaces(tagList.get(i));
							tagList.set(i, trimedTag);
						}
					}
					// Deduplicated after trimming, so " cat" and "cat" can collapse into one tag.
					List<String> dedupedTagStringList = Tag.dedupTagStringList(tagList);
					WorldannotationAutoCreation.getInstance().createWorldannotationFromPictures(photos, dedupedTagStringList, stapprequestGuid);
				}else{
					// No tags still uploads, with an empty tag list.
					WorldannotationAutoCreation.getInstance().createWorldannotationFromPictures(photos, new ArrayList<String>(0), stapprequestGuid);
				}
				
				stapprequestGuid = null;

				SlidingMenu menu = ((ZalneroMainActivity)MainApplication.getCurrentActivityAppContext()).getSlidingMenu();
				if (menu.isMenuShowing()) {
					menu.toggle();
				}
				
				}catch(Exception ex){
					ex.printStackTrace();
				}
				// Runs even when the upload call throws, so the dialog always closes after a
				// click.
				dialog.dismiss();
	  	    }
		});
	    
	    // Disabled for 1000 ms on the main looper, so a tap carried over from the gallery cannot
	    // start an upload at once.
	    startBulkUploadButton.setEnabled(false);
	    mHandler.postDelayed(new Runnable() {
		    public void run() {
		        startBulkUploadButton.setEnabled(true);
		    }
		 }, 1000);
	    
		ImageButton addNewTagButton = (ImageButton) dialog.findViewById(R.id.addTagButton);
		addNewTagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Commits the typed text as a tag without uploading.
				newTags.submitTag();
			}
		});
		

		dialog.show();

	}
	
	
}
