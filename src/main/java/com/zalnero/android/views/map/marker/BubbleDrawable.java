/*
 * Draws a marker's info window background as one filled shape in a single paint, with sizes given
 * in density-independent pixels. Padding keeps the window's content inside the rounded box and
 * above the pointer.
 */
package com.zalnero.android.views.map.marker;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The background of a marker's info window: a rounded box in the window's colour with a pointer at
 * its bottom centre towards the marker.
 */
public class BubbleDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float pointer;

	public BubbleDrawable(Resources res) {
		float density = res.getDisplayMetrics().density;
		// At density 2, for example, the corner radius is 16 px and the pointer is 20 px tall.
		radius = 8 * density;
		pointer = 10 * density;
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidateSelf();
	}

	@Override
	public boolean getPadding(Rect padding) {
		// The bottom padding adds the pointer's height. At density 2 the padding is 16, 16, 16,
		// 36.
		padding.set((int) radius, (int) radius, (int) radius, (int) (radius + pointer));
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// The box ends pointer pixels above the bottom, which leaves that strip for the triangle.
		canvas.drawRoundRect(new RectF(b.left, b.top, b.right, b.bottom - pointer), radius, radius, paint);
		Path arrow = new Path();
		// The triangle's base is 2 × pointer wide on the box's bottom edge, and its tip sits at
		// the bottom centre of the bounds.
		arrow.moveTo(b.centerX() - pointer, b.bottom - pointer);
		arrow.lineTo(b.centerX(), b.bottom);
		arrow.lineTo(b.centerX() + pointer, b.bottom - pointer);
		arrow.close();
		canvas.drawPath(arrow, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// The drawable is translucent because the corners and the strip beside the pointer stay
		// undrawn.
		return PixelFormat.TRANSLUCENT;
	}
}
