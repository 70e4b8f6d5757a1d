package com.external.androidquery.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Opens and closes the home screen's swipe rows: the front view moves right by two fifths of its
 * container's width and the action view beside it widens to the same size, as the touch code does
 * by hand while the finger moves.
 */
public class AnimationUtil
{
	/** Moves the front view right to the open position. */
	public static void showAnimation1(View front, View container)
	{
		setLeftMargin(front, container.getWidth() / 5 * 2);
	}

	/** Widens the action view to the open width. */
	public static void showAnimation2(View action, View container)
	{
		setWidth(action, container.getWidth() / 5 * 2);
	}

	/** Moves the front view back to the closed position. */
	public static void backAnimation1(View front)
	{
		setLeftMargin(front, 0);
	}

	/** Narrows the action view back to nothing. */
	public static void backAnimation2(View action)
	{
		setWidth(action, 0);
	}

	/** Moves the front view back after a leftward drag. */
	public static void backAnimation3(View front)
	{
		backAnimation1(front);
	}

	private static void setLeftMargin(View view, int margin)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(view.getWidth(), view.getHeight());
		lp.setMargins(margin, 0, 0, 0);
		view.setLayoutParams(lp);
	}

	private static void setWidth(View view, int width)
	{
		ViewGroup.LayoutParams param = view.getLayoutParams();
		param.width = width;
		view.setLayoutParams(param);
	}
}
