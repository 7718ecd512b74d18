/*
 * Event reporting one picture's upload progress, initially zero.
 */
package com.zalnero.android.pictureloading.events;

public class PictureUploadProgressEvent extends AbstractPictureUploadEvent {

    public float progress = 0f;
    
}
