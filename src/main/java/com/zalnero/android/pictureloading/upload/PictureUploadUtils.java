/*
 * Runs picture uploads from the upload cache folders and tracks the ones in flight by guid.
 * executePictureUpload registers a FutureTask wrapping PictureUploadTask in the shared map, runs
 * it on the app executor and blocks up to five minutes for its result. On success it deletes the
 * local file, notifies WorldAnnotationServiceUploadUtils for non-profile uploads and posts a
 * sticky event; afterwards it removes the guid from the map. tryUploadAllPictures goes through the
 * profile folder and then the world-annotation folder, and stops at the first failure. The other
 * helpers count or check folder contents and report whether an upload is running.
 */
package com.zalnero.android.pictureloading.upload;

import android.net.Uri;
import android.util.Log;

import com.zalnero.android.MainApplication;
import com.zalnero.android.dataproviders.worldannotation.upload.WorldAnnotationServiceUploadUtils;
import com.zalnero.android.pictureloading.events.PictureUploadResultEvent;
import com.zalnero.android.pictureloading.events.PictureUploadResultEvent.EUploadResultState;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor.EPictureRequestor;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PictureUploadUtils{
	
	/**
	 * Every access synchronizes on this map. A guid key marks an upload in progress and blocks a
	 * second upload with the same guid.
	 */
	private static Map<String, FutureTask<?>> currentuploadtasks = new WeakHashMap<String, FutureTask<?>>();
	
	public interface AllPictureUploadProgressListener{
		public void onPictureUploaded();
	}
	
	/**
	 * cancel(true) interrupts the running task, and the waiting executePictureUpload then gets
	 * CancellationException and reports CHANCELED_INTERRUPTED. An unknown guid does nothing.
	 */
	public void interruptUpload(String guid){
		synchronized (currentuploadtasks) {
			if(currentuploadtasks.containsKey(guid)){
				currentuploadtasks.get(guid).cancel(true);
			}
		}
	}
	
	
	/**
	 * Blocks the calling thread until the result arrives or the timeout passes. Returns true only
	 * when the task reports FINISHED_SUCCESSFULLY.
	 */
	public static boolean executePictureUpload(String guid, EPictureRequestor pictureRequestor, String associatedFilename) {
		Log.i("ZALNERO", "Starting picture upload");
		boolean ret;
		PictureUploadResultEvent pictureUploadResultEvent = new PictureUploadResultEvent();
		pictureUploadResultEvent.imageGuid = guid;
		pictureUploadResultEvent.localdownsizedImageId = Uri.fromFile(new File(associatedFilename));
		pictureUploadResultEvent.message = "upload started";
		FutureTask<PictureUploadResultEvent> uploadTask = null;
		
		
		
		try {
			synchronized (currentuploadtasks) {				
				if(currentuploadtasks.containsKey(guid)){
					// No catch below handles this, so it leaves the method and the existing entry
					// stays untouched.
					throw new InvalidParameterException("upload already in progress");
				}
				
				uploadTask = new FutureTask<PictureUploadResultEvent>(new PictureUploadTask(Uri.fromFile(new File(associatedFilename)), guid, pictureRequestor));

				MainApplication.getExecutor().execute(uploadTask);
				// Starting the task and registering it happen under the same lock, so the
				// duplicate check and iscurrentlyUploading see the entry at once.
				currentuploadtasks.put(guid, uploadTask);
			}
			// 5*60*1000 = 300000 ms. A timeout stops the wait and cancels the task.
			pictureUploadResultEvent = uploadTask.get(5*60*1000, TimeUnit.MILLISECONDS);
			if (pictureUploadResultEvent.state.equals(EUploadResultState.FINISHED_SUCCESSFULLY)) {
				pictureUploadResultEvent.message = "Image uploaded";
				// The local file is deleted only on success, so failed pictures stay in the cache
				// folders for tryUploadAllPictures to try again.
				new File(associatedFilename).delete();
				ret = true;
				if (!pictureRequestor.equals(EPictureRequestor.ProfilePictureUploadRequestor)) {
					WorldAnnotationServiceUploadUtils.onPictureUploaded(guid);
				}
				// Only success posts an event; the failure paths just set fields and log.
				MainApplication.eventbus.postSticky(pictureUploadResultEvent);
			} else {
				ret = false;
				pictureUploadResultEvent.message = "Image upload failed";
				pictureUploadResultEvent.state = EUploadResultState.UPLOAD_FAILED;
			}
		} catch (InterruptedException | CancellationException e) {
			ret = false;
			pictureUploadResultEvent.message = "Image upload stopped";
			pictureUploadResultEvent.state = EUploadResultState.CHANCELED_INTERRUPTED;
		} catch (ExecutionException e) {
			ret = false;
			pictureUploadResultEvent.message = "Image upload failed";
			pictureUploadResultEvent.state = EUploadResultState.UPLOAD_FAILED;
		} catch (TimeoutException e) {
			uploadTask.cancel(true);
			ret = false;
			pictureUploadResultEvent.message = "Image upload took to long";
			pictureUploadResultEvent.state = EUploadResultState.UPLOAD_FAILED;
		}
		if (!ret) {
			Log.i("ZALNERO", "Picture upload failed");
		}
		// Runs after every caught outcome, so a failed or timed-out guid can be uploaded again
		// later.
		synchronized (currentuploadtasks) {
			if(uploadTask!= null){
				currentuploadtasks.remove(guid);	
			}
		}
		return ret;
	}
	
	/**
	 * True if either cache folder holds at least one file. A null listing counts as empty, and any
	 * exception gives false.
	 */
	public static boolean hasAnythingtoUpload() {
		boolean res = true;
		try { // quick and dirty
			File[] listOfFiles = PictureUploadPreparer.uploadCacheProfilePicturesDir.listFiles();
			if (listOfFiles == null || !(listOfFiles.length > 0)) {
				listOfFiles = PictureUploadPreparer.uploadCacheWaPicturesDir.listFiles();
				if (listOfFiles == null || !(listOfFiles.length > 0)) {
					res = false;
				}
			}
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
	
	/**
	 * Sum of the file counts in both folders, with null listings counted as zero; there is no
	 * catch, so exceptions reach the caller.
	 */
	public static int getAmountofPicstoUpload(){
		int res = 0;
		File[] listOfFiles = PictureUploadPreparer.uploadCacheProfilePicturesDir.listFiles();
		if (listOfFiles != null && (listOfFiles.length > 0)) {
			res = res+listOfFiles.length;
		}
		listOfFiles = PictureUploadPreparer.uploadCacheWaPicturesDir.listFiles();
		if (listOfFiles != null && (listOfFiles.length > 0)) {
			res = res+listOfFiles.length;
		}
		return res;
	}
	
	public static boolean iscurrentlyUploading(){
		synchronized (currentuploadtasks) {
			return !currentuploadtasks.isEmpty();
		}
	}
	
	/**
	 * Compares the whole file name, extension included, with guid, while tryUploadAllPictures
	 * strips the extension before uploading.
	 */
	public static boolean isProfilePictureInUploadFolder(String guid){
		boolean res = false;
		File[] listOfFiles = PictureUploadPreparer.uploadCacheProfilePicturesDir.listFiles();
		if (listOfFiles != null && (listOfFiles.length > 0)) {
			for (File f: listOfFiles){
				if(f.getName().equals(guid)){
					res = true;
				}
			}
		}
		return res;
	}
	
	/**
	 * The guid is the text before the first dot, so "abc.jpg" gives "abc" and "a.b.jpg" gives "a".
	 * Returns false at the first failed upload and leaves the remaining files in place; returns
	 * true when every file succeeded or both folders are empty. The listener hears only about
	 * profile uploads.
	 */
	public static boolean tryUploadAllPictures(AllPictureUploadProgressListener listener){
		boolean res = false;
		try { // quick and dirty
			File[] listOfFiles = PictureUploadPreparer.uploadCacheProfilePicturesDir.listFiles();
			if (listOfFiles != null && (listOfFiles.length > 0)) {
				for (File f : listOfFiles) {
					boolean success = executePictureUpload(f.getName().split("\\.")[0], EPictureRequestor.ProfilePictureUploadRequestor, f.getPath());
					if(success){
						if(listener != null){
							listener.onPictureUploaded();
						}
					}else{
						return res;
					}
				}
			}
			
			listOfFiles = PictureUploadPreparer.uploadCacheWaPicturesDir.listFiles();
			if (listOfFiles != null && (listOfFiles.length > 0)) {
				for (File f : listOfFiles) {
					// TimeLinePostRequestor sends these files to the world-annotation endpoint,
					// and on success triggers WorldAnnotationServiceUploadUtils.onPictureUploaded.
					boolean success = executePictureUpload(f.getName().split("\\.")[0], EPictureRequestor.TimeLinePostRequestor, f.getPath());
					if(!success){
						return res;
					}
				}
			}
			res = true;
		} catch (Exception e) {
			res = false;
		}
		return res;
	}
}
