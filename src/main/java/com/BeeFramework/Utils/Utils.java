package com.BeeFramework.Utils;

import android.graphics.Bitmap;

import java.util.regex.Pattern;

public class Utils
{
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean isEmail(String email)
	{
		return EMAIL.matcher(email).matches();
	}

	/**
	 * Scales the bitmap so that its longer side is at most max pixels, keeping its proportions.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int max)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= max && height <= max)
		{
			return bitmap;
		}
		float scale = (float) max / Math.max(width, height);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
	}
}
