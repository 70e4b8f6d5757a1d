/*
 * Each draw paints a grey full circle, then a green arc over it that starts at twelve o'clock (-90
 * degrees). The arc sweeps mainProgress percent of 360 degrees. setMainProgress stores the value
 * and invalidates the view so it is redrawn.
 */
package com.BeeFramework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose coloured arc shows a share from 0 to 100.
 */
public class CircleProgress extends View
{
	private int mainProgress;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public CircleProgress(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setMainProgress(int progress)
	{
		mainProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The stroke is a tenth of the shorter side, and the oval is inset by one stroke. For
		// example, a 200x200 view gives stroke 20 and an oval from 20 to 180.
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		paint.setStrokeWidth(stroke);
		oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		paint.setColor(Color.parseColor("#dddddd"));
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.parseColor("#30bd9a"));
		canvas.drawArc(oval, -90, 360 * mainProgress / 100f, false, paint);
	}
}
