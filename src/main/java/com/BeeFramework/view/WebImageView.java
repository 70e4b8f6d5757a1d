/*
 * Both loaders first set the default resource and then let AQuery fill this view. The URL loader
 * is skipped when the URL is null or empty. The local-file loader passes size to AQuery as the
 * target width.
 */
package com.BeeFramework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.io.File;

/**
 * An ImageView that shows the default picture until the one asked for has loaded.
 */
public class WebImageView extends ImageView
{
	public WebImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setImageWithURL(Context context, String url, int defaultRes)
	{
		setImageResource(defaultRes);
		if (url != null && url.length() > 0)
		{
			new AQuery(context).id(this).image(url, true, true, 0, defaultRes);
		}
	}

	public void setImageWithSDCard(Context context, String path, int defaultRes, int size)
	{
		setImageResource(defaultRes);
		new AQuery(context).id(this).image(new File(path), size);
	}
}
