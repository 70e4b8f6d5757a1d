/*
 * Sends one of two requests that carry the session, each with a wait dialog: the list endpoint, or
 * the download endpoint with an id added. One callback handles both and tells them apart by
 * whether the reply URL ends with listUrl. It fills download_list or file_url, and only when the
 * status succeeds does it call OnMessageResponse. Subclasses choose the two endpoints in the
 * constructor.
 */
package com.braneza.backup.model;

import android.content.Context;

import com.BeeFramework.model.BaseModel;
import com.BeeFramework.model.BeeCallback;
import com.BeeFramework.view.MyProgressDialog;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.protocol.DOWNLOAD_LIST;
import com.braneza.backup.protocol.SESSION;
import com.braneza.backup.protocol.STATUS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's backups of one kind: the list of them, and the address of the file of one.
 */
public class DownloadListModel extends BaseModel {

	/**
	 * Cleared and then refilled on each succeeded list reply, so it holds the entries of one reply
	 * only.
	 */
	public ArrayList<DOWNLOAD_LIST> download_list = new ArrayList<DOWNLOAD_LIST>();
	public String file_url;
	private STATUS responseStatus;
	private String listUrl;
	private String downloadUrl;

	public DownloadListModel(Context context, String listUrl, String downloadUrl) {
		super(context);
		this.listUrl = listUrl;
		this.downloadUrl = downloadUrl;
	}

	protected void getList() {
		send(listUrl, null);
	}

	public void download(String id) {
		send(downloadUrl, id);
	}

	private void send(String url, String id) {
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				DownloadListModel.this.callback(url, jo, status);
				if (jo == null) {
					return;
				}
				try {
					responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
					if (responseStatus != null && responseStatus.succeed) {
						// The reply url can be a full address, so endsWith matches the endpoint
						// path. Any other succeeded reply is taken as a download reply.
						if (url.endsWith(listUrl)) {
							download_list.clear();
							JSONArray dataJsonArray = jo.optJSONArray("result");
							// A missing result array leaves the list empty instead of failing.
							for (int i = 0; dataJsonArray != null && i < dataJsonArray.length(); i++) {
								download_list.add(DOWNLOAD_LIST.fromJson(dataJsonArray.getJSONObject(i)));
							}
						} else {
							file_url = jo.optJSONObject("result").optString("file_url");
						}
						DownloadListModel.this.OnMessageResponse(url, jo, status);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		JSONObject requestJsonObject = new JSONObject();
		Map<String, String> params = new HashMap<String, String>();
		try {
			requestJsonObject.put("session", SESSION.getInstance().toJson());
			if (id != null) {
				requestJsonObject.put("id", id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("json", requestJsonObject.toString());
		cb.url(url).type(JSONObject.class).params(params);
		// Each request gets its own new dialog, so overlapping requests do not share one.
		MyProgressDialog pd = new MyProgressDialog(mContext, "请稍后...");
		aq.progress(pd.mDialog).ajax(cb);
	}
}
