/*
 * Base for the network models. It keeps the context, a BeeQuery that resolves relative paths
 * against the server setting, and the listeners that receive each reply. callback shows a toast
 * when a reply is missing or its status failed. OnMessageResponse hands the reply to every
 * listener, in the order they were added.
 */
package com.BeeFramework.model;

import android.content.Context;
import android.view.Gravity;

import com.BeeFramework.view.ToastView;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.protocol.STATUS;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel implements BusinessResponse
{
	protected Context mContext;
	protected BeeQuery aq;
	protected ArrayList<BusinessResponse> businessResponseArrayList = new ArrayList<BusinessResponse>();

	public BaseModel(Context context)
	{
		mContext = context;
		aq = new BeeQuery(context);
	}

	public void addResponseListener(BusinessResponse listener)
	{
		// contains compares with equals, so a screen added twice is still told only once per
		// reply.
		if (!businessResponseArrayList.contains(listener))
		{
			businessResponseArrayList.add(listener);
		}
	}

	/**
	 * The check every model runs on a reply first: with no reply, or a reply whose status did not
	 * succeed, it tells the user why.
	 */
	public void callback(String url, JSONObject jo, AjaxStatus status)
	{
		String message = null;
		if (jo == null)
		{
			message = "网络错误，请检查网络连接";
		}
		else
		{
			try
			{
				STATUS responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
				if (responseStatus == null || !responseStatus.succeed)
				{
					// A failed status shows the server's own error_desc, and a null status shows
					// the generic data-error text.
					message = responseStatus == null ? "服务器返回数据错误" : responseStatus.error_desc;
				}
			}
			catch (JSONException e)
			{
				message = "服务器返回数据错误";
			}
		}
		if (message != null)
		{
			ToastView toast = new ToastView(mContext, message);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException
	{
		for (BusinessResponse listener : businessResponseArrayList)
		{
			listener.OnMessageResponse(url, jo, status);
		}
	}
}
