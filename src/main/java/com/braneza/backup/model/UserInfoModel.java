/*
 * Sends two user setting requests, one switching push notifications and one switching the beep on
 * new messages. Each posts one form field, "json", holding the session, the flag and a client
 * object with the device token and app version. A progress dialog is shown while the request runs.
 * The reply first goes to the base callback. OnMessageResponse runs only when the reply's status
 * parses and reports success.
 */
package com.braneza.backup.model;

import android.content.Context;

import com.BeeFramework.model.BaseModel;
import com.BeeFramework.model.BeeCallback;
import com.BeeFramework.view.MyProgressDialog;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.protocol.CLIENT;
import com.braneza.backup.protocol.SESSION;
import com.braneza.backup.protocol.STATUS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoModel extends BaseModel {

	/**
	 * Both requests write this field, so it holds the status of whichever reply came last.
	 */
	private STATUS responseStatus;
	
	public UserInfoModel(Context context) {
		super(context);
	}

	/**
	 * Sets user's settings for push of new message or not
	 */
	public void userPush(int push, String deviceToken, String version) {
		String url = ApiInterface.USER_PUSH;

		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject jo, AjaxStatus status) {
					UserInfoModel.this.callback(url, jo, status);
					if (jo == null) {
						return;
					}
					try {
						responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
						// Guards against a reply whose status is missing or does not parse, so
						// such a reply reaches only the base callback.
						if (responseStatus != null && responseStatus.succeed) {
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			
		CLIENT client = new CLIENT();
		client.token = deviceToken;
		client.version = version;
		
		JSONObject requestJsonObject = new JSONObject();
		Map<String, String> params = new HashMap<String, String>();
		
		try {
			requestJsonObject.put("session", SESSION.getInstance().toJson());
			// The flag is sent as the given int unchanged; no range is checked here.
			requestJsonObject.put("push_enabled", push);
			requestJsonObject.put("client", client.toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		params.put("json", requestJsonObject.toString());
		cb.url(url).type(JSONObject.class).params(params);		
		MyProgressDialog pd = new MyProgressDialog(mContext,"请稍后...");
		// The dialog is handed to the ajax call, which shows it for the life of the request.
		aq.progress(pd.mDialog).ajax(cb);
	}
	
	/**
	 * Sets user's settings to make sound when receiving a new message or not
	 */
	public void userBeep(int beep, String deviceToken, String version) {
		String url = ApiInterface.USER_BEEP;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject jo, AjaxStatus status) {
					UserInfoModel.this.callback(url, jo, status);
					if (jo == null) {
						return;
					}
					try {
						responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
						if (responseStatus != null && responseStatus.succeed) {
							UserInfoModel.this.OnMessageResponse(url, jo, status);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

		CLIENT client = new CLIENT();
		client.token = deviceToken;
		client.version = version;
		
		JSONObject requestJsonObject = new JSONObject();
		Map<String, String> params = new HashMap<String, String>();
		
		try {
			requestJsonObject.put("session", SESSION.getInstance().toJson());
			// Same request shape as userPush, except the flag is sent under the key push_beep and
			// the request goes to the beep endpoint.
			requestJsonObject.put("push_beep", beep);
			requestJsonObject.put("client", client.toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		params.put("json", requestJsonObject.toString());		
		cb.url(url).type(JSONObject.class).params(params);		
		MyProgressDialog pd = new MyProgressDialog(mContext,"请稍后...");
		aq.progress(pd.mDialog).ajax(cb);
	}
}
