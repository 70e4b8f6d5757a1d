/*
 * Sends the backup file sms.txt to the NOTE_UPLOAD endpoint together with a JSON string holding
 * the current session. upload goes through the framework's ajax call with a progress view.
 * uploadFile runs an AsyncTask that posts a multipart entity itself and reports percent progress.
 * Both paths first pass the raw reply to callback. When the reply's status says it succeeded, they
 * store the parsed result in upload and call OnMessageResponse. responseStatus and upload are
 * shared by both paths and hold the latest reply.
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

public class SmsUploadModel extends BaseModel {

	public UPLOAD upload;
	private STATUS responseStatus;
	SmsUploadMultipartPost multipartPost;

	public SmsUploadModel(Context context) {
		super(context);
	}
	
	public void upload(final ProgressBar pro) {
		String url = ApiInterface.NOTE_UPLOAD;
		
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject jo, AjaxStatus status) {
					SmsUploadModel.this.callback(url, jo, status);
					// callback has already seen the null reply, so a failed request ends here
					// without touching upload.
					if (jo == null) {
						return;
					}
					try {
						responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
						if (responseStatus.succeed) {
							upload = UPLOAD.fromJson(jo.optJSONObject("result"));
							SmsUploadModel.this.OnMessageResponse(url, jo, status);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			};
		
		File file = new File(ApiInterface.FILEPATH + "sms.txt");
		JSONObject requestJsonObject = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			requestJsonObject.put("session", SESSION.getInstance().toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("json", requestJsonObject.toString());
		// The File object goes into the parameter map next to the JSON string, so the file travels
		// as its own field.
		params.put("file", file);
		
		cb.progress(pro).url(url).type(JSONObject.class).params(params);
	
		aq.ajax(cb);
	}
	
	public void uploadFile(ProgressBar pro) {
		JSONObject requestJsonObject = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			requestJsonObject.put("session", SESSION.getInstance().toJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Unlike upload, this prefixes BeeQuery.serviceUrl() to the endpoint and passes the file
		// path, not a File.
		multipartPost = new SmsUploadMultipartPost(mContext, BeeQuery.serviceUrl() + ApiInterface.NOTE_UPLOAD, ApiInterface.FILEPATH + "sms.txt", requestJsonObject.toString(), pro);
		multipartPost.execute();
	}
	
	public class SmsUploadMultipartPost extends AsyncTask<HttpResponse, Integer, String> {

		Context mContext;
		String url;
		String filePath;
		/**
		 * Kept as Object so either a ProgressDialog or a ProgressBar can be passed. Other types
		 * get no updates.
		 */
		Object progressObject;
		/**
		 * Set from the entity's length before the request runs, and read by the listener while
		 * bytes are written.
		 */
		long totalSize;
		ProgressDialog pd;
		String jsonString;

		public SmsUploadMultipartPost(Context context, String url, String filePath, String jsonString, Object progressObject) {
			this.mContext = context;
			this.url = url;
			this.filePath = filePath;
			this.progressObject = progressObject;
			this.jsonString = jsonString;			
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(HttpResponse... params) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);
			
			try {

				CustomMultiPartEntity multipart = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {

					@Override
					public void transferred(long num) {
						// Float division keeps the fraction. Example: 5000 of 20000 bytes gives
						// 0.25, published as 25.
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});
				
				if(filePath != null) {
					File fileToUpload = new File(filePath);
					multipart.addPart("file", new FileBody(fileToUpload));
					multipart.addPart("json", new StringBody(jsonString, ContentType.APPLICATION_JSON));
					totalSize = multipart.getContentLength();
				}	

				httpPost.setEntity(multipart);

				HttpResponse response = httpClient.execute(httpPost, httpContext);
				String serverResponse = EntityUtils.toString(response.getEntity());
				// The client is shut down only after the reply body has been read into a string.
				httpClient.getConnectionManager().shutdown();

				return serverResponse;
			} catch (Exception e) {
				System.out.println(e);
			}
			// null stands for any failure, and onPostExecute then reports it through callback as a
			// missing reply.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Uses exact class equality, so a subclass of either widget receives no progress.
			if (progressObject.getClass().equals(ProgressDialog.class)) {
				((ProgressDialog)progressObject).setProgress(progress[0]);
			} else if (progressObject.getClass().equals(ProgressBar.class)) {
				((ProgressBar)progressObject).setProgress(progress[0]);
			}
			
		}

		@Override
		protected void onPostExecute(String result) {
			if(result != null) {
				try {
						JSONObject jo = new JSONObject(result);
						// This path has no AjaxStatus, so callback and OnMessageResponse get null
						// as the status.
						SmsUploadModel.this.callback(url, jo, null);
						responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
						if (responseStatus.succeed) {
							upload = UPLOAD.fromJson(jo.optJSONObject("result"));
							SmsUploadModel.this.OnMessageResponse(url, jo, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			} else {
				SmsUploadModel.this.callback(url, null, null);
			}
			
			// Only a ProgressDialog is dismissed here; a ProgressBar keeps its last value.
			if (progressObject.getClass().equals(ProgressDialog.class)) {
				((ProgressDialog)progressObject).dismiss();
			} else if (progressObject.getClass().equals(ProgressBar.class)) {
			}
		}
	}
}
