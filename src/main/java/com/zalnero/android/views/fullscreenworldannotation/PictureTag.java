/*
 * Plain holder pairing a list of picture URLs with a title and an image number.
 */
package com.zalnero.android.views.fullscreenworldannotation;

import java.util.List;

public class PictureTag {

	public List<String> urls;
	
	public String title;
	
	public int imageNumber;

	public PictureTag(List<String> urls, String title, int imageNumber) {
		super();
		this.urls = urls;
		this.title = title;
		this.imageNumber = imageNumber;
	}


}
