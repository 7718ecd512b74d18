/*
 * Common payload of picture-upload events: requesting component, image guid, local downsized image
 * URI and EXIF location point.
 */
package com.zalnero.android.pictureloading.events;

import android.net.Uri;

import com.zalnero.android.pictureloading.upload.PictureUploadRequestor;

import org.geojson.geometry.Point;

public class AbstractPictureUploadEvent  {

    public PictureUploadRequestor.EPictureRequestor uploadRequestor;
     
    public String imageGuid;
    public Uri localdownsizedImageId;
    public Point exifImagePoint;
    
}
