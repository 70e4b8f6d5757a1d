package com.BeeFramework.model;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.braneza.backup.R;

/**
 * AQuery that sends the models' relative paths to the server named by the app's setting
 * R.string.server_url.
 */
public class BeeQuery extends AQuery
{
	private static Context appContext;

	public BeeQuery(Context context)
	{
		super(context);
		appContext = context.getApplicationContext();
	}

	public static String serviceUrl()
	{
		return appContext.getString(R.string.server_url);
	}

	@Override
	public <K> AQuery ajax(AjaxCallback<K> callback)
	{
		if (callback.getUrl().startsWith("/"))
		{
			callback.url(serviceUrl() + callback.getUrl());
		}
		return super.ajax(callback);
	}
}
