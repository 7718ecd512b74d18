/*
 * Uploads one downsized local picture and reports the outcome as a PictureUploadResultEvent. The
 * requester chooses the endpoint: profile pictures go to the user API, and timeline or unselected
 * requests go to the world-annotation API, whose returned guid replaces the local one. Exceptions
 * from the upload are caught and become UPLOAD_FAILED, so the upload errors show up in the event
 * state rather than as a thrown exception.
 */
package com.zalnero.android.pictureloading.upload;

import android.net.Uri;

import com.zalnero.android.pictureloading.events.PictureUploadResultEvent;
import com.zalnero.android.pictureloading.upload.PictureUploadRequestor.EPictureRequestor;
import com.zalnero.android.serverapi.AndroidZalneroAPIHelper;

import java.io.File;
import java.util.concurrent.Callable;

import org.springframework.core.io.FileSystemResource;

public class PictureUploadTask implements Callable<PictureUploadResultEvent> {
	private Uri localPicturePath;
	private String pictureGuid;
	private PictureUploadRequestor.EPictureRequestor uploadRequestor;

	public PictureUploadTask(Uri localPicturepath, String pictureGuid, PictureUploadRequestor.EPictureRequestor uploadRequestor) {
		this.localPicturePath = localPicturepath;
		this.pictureGuid = pictureGuid;
		this.uploadRequestor = uploadRequestor;
	}

	@Override
	public PictureUploadResultEvent call() throws Exception {
		// The event is filled in before the upload, so a failed result still identifies the
		// picture and its requester.
		PictureUploadResultEvent pictureUploadResultEvent = new PictureUploadResultEvent();
		pictureUploadResultEvent.imageGuid = this.pictureGuid;
		pictureUploadResultEvent.localdownsizedImageId = this.localPicturePath;
		pictureUploadResultEvent.uploadRequestor = this.uploadRequestor;
		
		try {
			// The Uri's path is read as a file path, so it must be a file Uri, such as the
			// Uri.fromFile values built in PictureUploadUtils.
			File file = new File(this.localPicturePath.getPath());
			FileSystemResource fsr = new FileSystemResource(file);
			
            if (this.uploadRequestor.equals(EPictureRequestor.ProfilePictureUploadRequestor)) {
                // The guid returned by the server replaces the local one.
                pictureUploadResultEvent.imageGuid = AndroidZalneroAPIHelper.getRevealAPI().getUserAPI().uploadMyUserPicture(fsr, true, this.pictureGuid);
            } else if (this.uploadRequestor.equals(EPictureRequestor.TimeLinePostRequestor) || this.uploadRequestor.equals(EPictureRequestor.NoneSelected)) {
                pictureUploadResultEvent.imageGuid = AndroidZalneroAPIHelper.getRevealAPI().getWorldAnnotationAPI().uploadWorldAnnotationPicture(fsr, true, this.pictureGuid);
            }
            
			// Reached when nothing above threw.
			pictureUploadResultEvent.state = PictureUploadResultEvent.EUploadResultState.FINISHED_SUCCESSFULLY;
		} catch (Exception e) {
			// Swallowing the exception means FutureTask.get returns a normal event with
			// UPLOAD_FAILED instead of throwing ExecutionException.
			pictureUploadResultEvent.state = PictureUploadResultEvent.EUploadResultState.UPLOAD_FAILED;
		}
		return pictureUploadResultEvent;
	}
}
