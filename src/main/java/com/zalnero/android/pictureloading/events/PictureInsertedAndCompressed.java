/*
 * Event for an inserted, compressed picture; made Serializable.
 */
package com.zalnero.android.pictureloading.events;

import java.io.Serializable;

public class PictureInsertedAndCompressed extends AbstractPictureUploadEvent implements Serializable {
  
}
