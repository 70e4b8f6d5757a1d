/*
 * Wraps one short-duration Android Toast, made in the constructor. setGravity and show pass
 * straight to it.
 */
package com.BeeFramework.view;

import android.content.Context;
import android.widget.Toast;

/**
 * A short message for the user.
 */
public class ToastView
{
	private Toast mToast;

	public ToastView(Context context, String text)
	{
		mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
	}

	public void setGravity(int gravity, int xOffset, int yOffset)
	{
		mToast.setGravity(gravity, xOffset, yOffset);
	}

	public void show()
	{
		mToast.show();
	}
}
