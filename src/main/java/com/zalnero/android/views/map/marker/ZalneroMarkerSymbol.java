/*
 * Marker symbol for annotation pins whose bitmap is static, so every ZalneroMarkerSymbol returns
 * the same bitmap from getBitmap, and the latest constructor or setNewBitmap call changes it for
 * all of them. createbitmap renders a drawable at its intrinsic size times scale, tinted by color
 * unless color is 0.
 */
package com.zalnero.android.views.map.marker;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class ZalneroMarkerSymbol extends MarkerSymbol
{
	private static Bitmap mBitmap;
	public static int mCurrentColor;
	public ZalneroMarkerSymbol(Bitmap bitmap)
	{
		super(bitmap, MarkerItem.HotspotPlace.NONE, false);
		mBitmap = bitmap;
	}
	
	public void setNewBitmap(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}

	@Override
	public Bitmap getBitmap()
	{
		
		return mBitmap;
	}
	
	/**
	 * Example: a 48×64 drawable with scale 1.5 gives a 72×96 bitmap. mCurrentColor records the
	 * color even when a color of 0 leaves the drawable untinted.
	 */
	public static Bitmap createbitmap(int color, float scale, Drawable d)
	{
        int width = (int) (d.getIntrinsicWidth() * scale);
        int height = (int) (d.getIntrinsicHeight() * scale);

        android.graphics.Bitmap pinBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        
        Canvas cnvs = new Canvas(pinBitmap);
        
        d.setBounds(0, 0, cnvs.getWidth(), cnvs.getHeight());
        if (color != 0) d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        mCurrentColor = color; 
        d.draw(cnvs);
        return new AndroidBitmap(pinBitmap);
	}
}
