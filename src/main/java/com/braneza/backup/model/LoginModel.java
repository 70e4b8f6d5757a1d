/*
 * Builds a JSON request for each account action and sends it through the one private send. send
 * posts it as the json form field, adds a file when one is given, and shows a wait dialog when
 * asked. Every reply reaches the base callback first. On a succeeded status, readResult stores
 * what that endpoint returns before OnMessageResponse runs. readResult picks the endpoint by the
 * ending of the URL: sign-in refills the shared SESSION and user, user info and change replace
 * user, and the delist reply deletes local PICTURE rows.
 */
package com.braneza.backup.model;

import android.content.Context;

import com.BeeFramework.model.BaseModel;
import com.BeeFramework.model.BeeCallback;
import com.BeeFramework.view.MyProgressDialog;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.protocol.CLIENT;
import com.braneza.backup.protocol.PICTURE;
import com.braneza.backup.protocol.PIC_DELIST;
import com.braneza.backup.protocol.SESSION;
import com.braneza.backup.protocol.STATUS;
import com.braneza.backup.protocol.USER;
import com.external.activeandroid.query.Select;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in and the account's requests. Every request but sign-in and find-password carries the
 * session inside the one "json" form field; a succeeded reply is handed to OnMessageResponse.
 */
public class LoginModel extends BaseModel {

	/**
	 * Set from the sign-in, user info and user change replies; other replies leave it as it was.
	 */
	public USER user;
	private STATUS responseStatus;

	public LoginModel(Context context) {
		super(context);
	}

	public void login(String email, String password, String deviceToken, String version) {
		CLIENT client = new CLIENT();
		client.token = deviceToken;
		client.version = version;
		JSONObject requestJsonObject = new JSONObject();
		try {
			requestJsonObject.put("email", email);
			requestJsonObject.put("password", password);
			requestJsonObject.put("client", client.toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sign-in sends no session; its reply supplies the session that later requests carry.
		send(ApiInterface.LOGIN, requestJsonObject, null, true);
	}

	public void getPwd(String email) {
		JSONObject requestJsonObject = new JSONObject();
		try {
			requestJsonObject.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(ApiInterface.GETPWD, requestJsonObject, null, true);
	}

	public void getUserInfo() {
		// Sent without a wait dialog, like picture_delist; the other requests show one.
		send(ApiInterface.USERINFO, sessionRequest(), null, false);
	}

	public void clockIn() {
		send(ApiInterface.CLOCK, sessionRequest(), null, true);
	}

	/**
	 * Changes the nickname, and the avatar when a file is given.
	 */
	public void change_avatar(File file, String nick_name) {
		JSONObject requestJsonObject = sessionRequest();
		try {
			requestJsonObject.put("nick_name", nick_name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(ApiInterface.USER_CHANGE, requestJsonObject, file, true);
	}

	public void change_psd(String old_password, String new_password) {
		JSONObject requestJsonObject = sessionRequest();
		try {
			requestJsonObject.put("old_password", old_password);
			requestJsonObject.put("new_password", new_password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		send(ApiInterface.USER_UPDATEPWD, requestJsonObject, null, true);
	}

	/**
	 * Removes from the local picture cache the pictures the server no longer holds.
	 */
	public void picture_delist() {
		send(ApiInterface.PICTURE_DELIST, sessionRequest(), null, false);
	}

	/**
	 * Reads the shared SESSION at call time, so a request built before sign-in carries whatever
	 * SESSION held then.
	 */
	private JSONObject sessionRequest() {
		JSONObject requestJsonObject = new JSONObject();
		try {
			requestJsonObject.put("session", SESSION.getInstance().toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requestJsonObject;
	}

	private void send(String url, JSONObject requestJsonObject, File file, boolean showProgress) {
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				LoginModel.this.callback(url, jo, status);
				if (jo == null) {
					return;
				}
				try {
					responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
					// The null check skips replies for which no STATUS object was built.
					if (responseStatus != null && responseStatus.succeed) {
						readResult(url, jo);
						LoginModel.this.OnMessageResponse(url, jo, status);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("json", requestJsonObject.toString());
		if (file != null) {
			params.put("file", file);
		}
		cb.url(url).type(JSONObject.class).params(params);
		if (showProgress) {
			MyProgressDialog pd = new MyProgressDialog(mContext, "请稍后...");
			aq.progress(pd.mDialog).ajax(cb);
		} else {
			aq.ajax(cb);
		}
	}

	/**
	 * A getJSONObject failure partway through the delist loop throws to the callback; rows already
	 * deleted stay deleted, and OnMessageResponse is not called.
	 */
	private void readResult(String url, JSONObject jo) throws JSONException {
		if (url.endsWith(ApiInterface.LOGIN)) {
			JSONObject result = jo.optJSONObject("result");
			// Fills the singleton in place, so every later sessionRequest carries the new session.
			SESSION.getInstance().fromJson(result.optJSONObject("session"));
			user = USER.fromJson(result.optJSONObject("user"));
		} else if (url.endsWith(ApiInterface.USERINFO) || url.endsWith(ApiInterface.USER_CHANGE)) {
			user = USER.fromJson(jo.optJSONObject("result"));
		} else if (url.endsWith(ApiInterface.PICTURE_DELIST)) {
			JSONArray dataJsonArray = jo.optJSONArray("result");
			for (int i = 0; dataJsonArray != null && i < dataJsonArray.length(); i++) {
				PIC_DELIST gone = PIC_DELIST.fromJson(dataJsonArray.getJSONObject(i));
				// Each delisted id removes every cached row with that PICTURE_id; an id with no
				// match deletes nothing.
				List<PICTURE> cached = new Select().from(PICTURE.class).where("PICTURE_id = ?", gone.id).execute();
				for (PICTURE picture : cached) {
					picture.delete();
				}
			}
		}
	}
}
