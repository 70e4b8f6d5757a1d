/*
 * Uploads address.txt from ApiInterface.FILEPATH together with the session JSON, in one of two
 * ways. upload puts the file and a json field into the params passed to aq.ajax, with the
 * ProgressBar attached to the callback. uploadFile prefixes the service URL and runs
 * AddressUploadMultipartPost, whose CustomMultiPartEntity turns the bytes sent into a percentage.
 * On both paths every reply reaches the base callback, and only a succeeded status fills upload
 * and calls OnMessageResponse.
 */
package com.braneza.backup.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.BeeFramework.model.BaseModel;
import com.BeeFramework.model.BeeCallback;
import com.BeeFramework.model.BeeQuery;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.protocol.SESSION;
import com.braneza.backup.protocol.STATUS;
import com.braneza.backup.protocol.UPLOAD;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressUploadModel extends BaseModel {

	/**
	 * Holds the parsed result of the last succeeded upload; a failed reply leaves the previous
	 * value in place.
	 */
	public UPLOAD upload;
	private STATUS responseStatus;
	/**
	 * Only uploadFile sets this; after upload alone it stays null, and finalize then has nothing
	 * to cancel.
	 */
	AddressUploadMultipartPost multipartPost = null;

	public AddressUploadModel(Context context) {
		super(context);
	}
	@Override
	protected void finalize()
	{
		// finalize runs only when the garbage collector reclaims the model, so this cancel happens
		// at an unpredictable time, not when a screen closes.
		if(multipartPost != null)
			multipartPost.cancel(true);
	}
	
	//上传通讯录文件
	public void upload(ProgressBar pro)
	{
		String apiName = ApiInterface.ADDRESS_UPLOAD;
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject jo, AjaxStatus status) {
				// The base callback sees every reply, including a null jo when the request failed,
				// before any status is checked.
				AddressUploadModel.this.callback(url, jo, status);
				if (jo == null) {
					return;
				}
				try {
					responseStatus = STATUS.fromJson( jo.optJSONObject("status") );
					if(responseStatus.succeed)
					{
						AddressUploadModel.this.upload = UPLOAD.fromJson(jo.optJSONObject("result"));
						AddressUploadModel.this.OnMessageResponse(url, jo, status);		
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Only a path is built here; nothing in this method checks that address.txt exists.
		File file = new File(ApiInterface.FILEPATH+"address.txt");
		JSONObject requestJsonObject = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			requestJsonObject.put("session", SESSION.getInstance().toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("json", requestJsonObject.toString());
		params.put("file", file);
		// The url is the bare ApiInterface path here, while uploadFile prefixes
		// BeeQuery.serviceUrl() itself.
		cb.progress(pro).url(apiName).type(JSONObject.class).params(params);
		aq.ajax(cb);
	}
	
	public void uploadFile(ProgressBar pro){
		JSONObject requestJsonObject = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			requestJsonObject.put("session", SESSION.getInstance().toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		multipartPost = new AddressUploadMultipartPost(mContext, BeeQuery.serviceUrl() + ApiInterface.ADDRESS_UPLOAD, ApiInterface.FILEPATH+"address.txt", requestJsonObject.toString(), pro);
		// An AsyncTask instance can be executed only once, so each call builds a new task, and the
		// field keeps the latest one for finalize.
		multipartPost.execute();
	}
	
	public class AddressUploadMultipartPost extends AsyncTask<HttpResponse, Integer, String> {
		Context mContext;
		ProgressDialog pd;
		/**
		 * Written in doInBackground before the body is sent, and read by the progress listener on
		 * that same background thread.
		 */
		long totalSize;
		String url;
		String filePath;
		String jsonString;
		/**
		 * Expected to be a ProgressDialog or a ProgressBar; any other type gets no progress and no
		 * dismissal.
		 */
		Object progressObject;

		public AddressUploadMultipartPost(Context context, String url,String fp, String json, Object p) {
			mContext = context; this.url = url; filePath = fp; progressObject = p;
			this.jsonString = json;
			
		}
		@Override
		protected void onPreExecute() {
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(HttpResponse... arg0) {
			String res = null;
			try{
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);
			// The listener receives the running byte count, so 30000 of 120000 bytes gives
			// (int)(0.25 * 100) = 25.
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener(){
				public void transferred(long num) {
					publishProgress((int) ((num / (float) totalSize) * 100));
				}
			});
			// With a null path no parts are added and an empty multipart body is posted.
			if(filePath != null)
			{
				File file = new File(filePath);
				multipartContent.addPart("file", new FileBody(file));
				multipartContent.addPart("json", new StringBody( jsonString, ContentType.APPLICATION_JSON ));
				// Read once both parts are in, so the percentage also covers the json part and the
				// multipart boundaries.
				totalSize = multipartContent.getContentLength();
			}
			httpPost.setEntity(multipartContent);
	
			HttpResponse response = httpClient.execute(httpPost, localContext);
			// The whole reply body becomes one String, which is parsed later on the main thread.
			res = EntityUtils.toString(response.getEntity());
			httpClient.getConnectionManager().shutdown();

			}catch(Exception e)
			{
				// Any exception leaves res null, and onPostExecute treats that as a missing reply.
				System.out.println(e);
			}
			return res;
		}

		protected void onProgressUpdate(Integer... progress) {
			// Runs on the main thread. The class must match exactly, so a subclass of either
			// widget is not updated.
			if(progressObject.getClass().equals(ProgressDialog.class))
				((ProgressDialog) progressObject).setProgress(progress[0]);
			else if(progressObject.getClass().equals(ProgressBar.class))
				((ProgressBar) progressObject).setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					// This path has no AjaxStatus, so both callback and OnMessageResponse receive
					// null for it.
					callback(url, jo, null);
					responseStatus = STATUS.fromJson( jo.optJSONObject("status") );
					if(responseStatus.succeed)
					{
						upload = UPLOAD.fromJson(jo.optJSONObject("result"));
						OnMessageResponse(url, jo, null);		
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else {
				// A failed request still reaches the base callback, with a null jo.
				callback(url, null, null);
			}
			// A dialog is closed after either outcome, and a ProgressBar keeps its last value.
			if (progressObject.getClass().equals(ProgressDialog.class))
				((ProgressDialog) progressObject).dismiss();
			else if(progressObject.getClass().equals(ProgressBar.class)){

			}
		}
	}
}
