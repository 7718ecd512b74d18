/*
 * Stand-in for de.ankri.views.Switch, which no registry serves: a two-state switch (a track with a
 * thumb on the left when off, on the right when on); a tap toggles it and tells its
 * OnCheckedChangeListener.
 */
package de.ankri.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class Switch extends CompoundButton {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Switch(Context context) {
		this(context, null);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setMinimumWidth(96);
		setMinimumHeight(48);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = getHeight();
		float trackWidth = Math.min(getWidth(), 2 * h);
		float left = getWidth() - trackWidth;
		paint.setColor(isChecked() ? Color.rgb(0xF8, 0xBB, 0xD0) : Color.LTGRAY);
		canvas.drawRoundRect(left, h / 4, getWidth(), 3 * h / 4, h / 4, h / 4, paint);
		paint.setColor(isChecked() ? Color.rgb(0xE9, 0x1E, 0x63) : Color.GRAY);
		canvas.drawCircle(isChecked() ? getWidth() - h / 2 : left + h / 2, h / 2, h / 2 - 2, paint);
	}
}
