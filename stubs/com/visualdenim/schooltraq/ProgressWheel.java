/*
 * Stand-in for com.visualdenim.schooltraq.ProgressWheel, which no registry serves: a loading
 * wheel; spin() starts it turning (an arc drawn a step further on each frame).
 */
package com.visualdenim.schooltraq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private boolean spinning;
	private int angle;

	public ProgressWheel(Context context) {
		this(context, null);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setColor(Color.rgb(0xE9, 0x1E, 0x63));
	}

	public void spin() {
		spinning = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		bounds.set(4, 4, getWidth() - 4, getHeight() - 4);
		canvas.drawArc(bounds, angle, 270, false, paint);
		if (spinning) {
			angle = (angle + 10) % 360;
			postInvalidateDelayed(16);
		}
	}
}
