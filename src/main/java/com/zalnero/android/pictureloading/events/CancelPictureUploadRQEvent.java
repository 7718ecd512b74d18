/*
 * Event asking to cancel a picture upload; adds no fields.
 */
package com.zalnero.android.pictureloading.events;

public class CancelPictureUploadRQEvent extends AbstractPictureUploadEvent {
 
}
