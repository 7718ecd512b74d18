/*
 * Event reporting how a picture upload ended or was rescheduled, with a message.
 */
package com.zalnero.android.pictureloading.events;

public class PictureUploadResultEvent extends  AbstractPictureUploadEvent {

    public enum EUploadResultState {FINISHED_SUCCESSFULLY, CHANCELED_INTERRUPTED, UPLOAD_FAILED, SCHEDULED_LATER}
	 
    public String message;
    public EUploadResultState state; 
 
}
