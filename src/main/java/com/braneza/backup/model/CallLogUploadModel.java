/*
 * Sends the call log text file to the record-upload endpoint in one of two ways. upload hands the
 * request to the framework's ajax query. uploadFile runs an inner AsyncTask that builds the
 * multipart POST itself and reports upload progress. Both send a "json" part holding the current
 * session and a "file" part holding the log. Each reply goes to the base callback first; when its
 * status says succeed, the "result" object is parsed into upload and OnMessageResponse follows.
 * responseStatus and upload are shared by both ways and hold whatever the latest reply set.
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

public class CallLogUploadModel extends BaseModel
{

	CallLogUploadMultipartPost multipartPost;
	private STATUS responseStatus;
	public UPLOAD upload;

	public CallLogUploadModel(Context context)
	{
		super(context);
	}

	public void upload(ProgressBar pro)
	{
		String url = ApiInterface.RECORD_UPLOAD;
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>()
		{
			public void callback(String url, JSONObject jo, AjaxStatus status)
			{
				// The base callback sees every reply, a null one included, before the null check
				// returns.
				CallLogUploadModel.this.callback(url, jo, status);
				if (jo == null)
				{
					return;
				}

				try
				{
					responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
					if (responseStatus.succeed)
					{
						upload = UPLOAD.fromJson(jo.optJSONObject("result"));
						CallLogUploadModel.this.OnMessageResponse(url, jo, status);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}

		};
		// The file name is appended directly, so FILEPATH must already end with a path separator.
		File file = new File(ApiInterface.FILEPATH + "call_log.txt");
		JSONObject requestJsonObject = new JSONObject();
		Map<String, Object> params = new HashMap<String, Object>();
		try
		{
			requestJsonObject.put("session", SESSION.getInstance().toJson());
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		params.put("json", requestJsonObject.toString());
		// The value is the File object itself, not a path string, so the query can send it as a
		// file part.
		params.put("file", file);

		// progress(pro) lets the framework drive the given bar while the request runs.
		cb.progress(pro).url(url).type(JSONObject.class).params(params);
		aq.ajax(cb);
	}

	public void uploadFile(ProgressBar pro)
	{
		JSONObject requestJsonObject = new JSONObject();
		HashMap<String, String> params = new HashMap<String, String>();
		try
		{
			requestJsonObject.put("session", SESSION.getInstance().toJson());
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		// HttpPost takes the URL as given, so the service root is prepended here; the ajax path
		// passes only the relative constant.
		multipartPost = new CallLogUploadMultipartPost(mContext, BeeQuery.serviceUrl() + ApiInterface.RECORD_UPLOAD, ApiInterface.FILEPATH + "call_log.txt", requestJsonObject.toString(), pro);
		// AsyncTask.execute must be called on the main thread, so uploadFile must be called from
		// there too.
		multipartPost.execute();
	}

	public class CallLogUploadMultipartPost extends AsyncTask<HttpResponse, Integer, String>
	{
		Context mContext;
		String url;
		String filePath;
		Object progressObject;
		ProgressDialog pd;
		/**
		 * Set from the entity length before sending. Progress is transferred bytes over this
		 * total, so 5000 of 20000 gives 25.
		 */
		long totalSize;
		String jsonString;

		public CallLogUploadMultipartPost(Context context, String url, String file, String jsonString, Object object)
		{
			this.mContext = context;
			this.url = url;
			this.filePath = file;
			this.progressObject = object;
			this.jsonString = jsonString;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(HttpResponse... params)
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);
			String str = null;
			try
			{
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener()
				{
					@Override
					public void transferred(long num)
					{
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});

				if (filePath != null)
				{
					File file = new File(filePath);
					multipartContent.addPart("file", new FileBody(file));
					multipartContent.addPart("json", new StringBody(jsonString, ContentType.APPLICATION_JSON));
					// Read after both parts are added so the total also counts the json part.
					totalSize = multipartContent.getContentLength();
				}

				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				str = EntityUtils.toString(response.getEntity());
				httpClient.getConnectionManager().shutdown();
			}
			catch (Exception e)
			{
				// Any failure yields null. onPostExecute then reports it through callback as a
				// missing reply, skips parsing and still dismisses a dialog.
				System.out.println(e);
				str = null;
			}
			return str;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// The check is an exact class match, so a subclass of ProgressDialog or ProgressBar
			// gets no updates.
			if (progressObject.getClass().equals(ProgressDialog.class))
			{
				((ProgressDialog) progressObject).setProgress(progress[0]);
			}
			else if (progressObject.getClass().equals(ProgressBar.class))
			{
				((ProgressBar) progressObject).setProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result != null)
			{
				try
				{
					JSONObject jo = new JSONObject(result);
					// There is no framework query on this path, so the status argument is null.
					CallLogUploadModel.this.callback(url, jo, null);
					responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
					if (responseStatus.succeed)
					{
						upload = UPLOAD.fromJson(jo.optJSONObject("result"));
						CallLogUploadModel.this.OnMessageResponse(url, jo, null);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				CallLogUploadModel.this.callback(url, null, null);
			}
			// Only a ProgressDialog is dismissed; a ProgressBar keeps its last value.
			if (progressObject.getClass().equals(ProgressDialog.class))
			{
				((ProgressDialog) progressObject).dismiss();
			}
			else if (progressObject.getClass().equals(ProgressBar.class))
			{
			}
		}
	}
}
