/*
 * Uploads one image file to the picture-upload endpoint. imageUpload hands it to the framework's
 * ajax query. uploadFile runs an inner AsyncTask that builds the multipart POST and reports upload
 * progress. Both send the session under "json"; the AsyncTask path also puts the image's local
 * path there. Each reply goes to the base callback first, and OnMessageResponse follows only when
 * the status says succeed. On the AsyncTask path the progress object may be null, and a reply that
 * isn't valid JSON is reported as a null reply.
 */
package com.braneza.backup.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.BeeFramework.model.BaseModel;
import com.BeeFramework.model.BeeCallback;
import com.BeeFramework.model.BeeQuery;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.protocol.SESSION;
import com.braneza.backup.protocol.STATUS;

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

public class ImageUploadModel extends BaseModel
{
	photoUploadMultipartPost multipartPost;
	private STATUS responseStatus;

	public ImageUploadModel(Context context)
	{
		super(context);
	}

	public void imageUpload(String imagePath, ProgressBar pro)
	{
		String url = ApiInterface.PICTURE_UPLOAD;
		BeeCallback<JSONObject> cb = new BeeCallback<JSONObject>()
		{
			public void callback(String url, JSONObject jo, AjaxStatus status)
			{
				// The base callback gets every reply before its status is read.
				ImageUploadModel.this.callback(url, jo, status);

				try
				{
					responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
					if (responseStatus.succeed)
					{
						ImageUploadModel.this.OnMessageResponse(url, jo, status);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}

		};
		File file = new File(imagePath);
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
		// The File object itself is put, not a path string, so the query can send it as a file
		// part.
		params.put("file", file);

		// progress(pro) lets the framework update the bar during the request.
		cb.progress(pro).url(url).type(JSONObject.class).params(params);
		aq.ajax(cb);
	}

	/**
	 * The request is built on a new plain thread; the task is created and started on the main
	 * thread, as AsyncTask requires.
	 */
	public void uploadFile(final String imagePath, final ProgressBar pro)
	{
		new Thread()
			{
				public void run()
				{
					super.run();
					final JSONObject requestJsonObject = new JSONObject();
					HashMap<String, String> params = new HashMap<String, String>();
					try
					{
						requestJsonObject.put("session", SESSION.getInstance().toJson());
						// Puts the device-side path of the image into the json part.
						requestJsonObject.put("path", imagePath);
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
					}
					// Posting to the main looper moves the task's creation and execute call onto
					// the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						public void run()
						{
							// The service root is prepended because HttpPost uses the URL as
							// given.
							multipartPost = new photoUploadMultipartPost(mContext, BeeQuery.serviceUrl() + ApiInterface.PICTURE_UPLOAD, imagePath, requestJsonObject.toString(), pro);
							multipartPost.execute();
						}
					});
				}
			}.start();
	}

	public class photoUploadMultipartPost extends AsyncTask<HttpResponse, Integer, String>
	{
		Context mContext;
		String url;
		String filePath;
		Object progressObject;
		ProgressDialog pd;
		long totalSize;
		String jsonString;

		public photoUploadMultipartPost(Context context, String url, String file, String jsonString, Object object)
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
						// Percent of the entity written: num 4000 of totalSize 16000 gives 25.
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});

				if (filePath != null)
				{
					File file = new File(filePath);
					multipartContent.addPart("file", new FileBody(file));
					// The session JSON is sent as its own part with content type application/json.
					multipartContent.addPart("json", new StringBody(jsonString, ContentType.APPLICATION_JSON));
					// Read after both parts are added so the total covers the whole body.
					totalSize = multipartContent.getContentLength();
				}

				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost, localContext);
				str = EntityUtils.toString(response.getEntity());
			}
			catch (Exception e)
			{
				// Any failure yields null. onPostExecute then reports it.
				System.out.println(e);
				str = null;
			}
			return str;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// A null progress object is allowed here and simply gets no updates.
			if(progressObject != null)
			{
				if (progressObject.getClass().equals(ProgressDialog.class))
				{
					((ProgressDialog) progressObject).setProgress(progress[0]);
				}
				else if (progressObject.getClass().equals(ProgressBar.class))
				{
					((ProgressBar) progressObject).setProgress(progress[0]);
				}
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
					ImageUploadModel.this.callback(url, jo, null);
					responseStatus = STATUS.fromJson(jo.optJSONObject("status"));
					if (responseStatus.succeed)
					{
						ImageUploadModel.this.OnMessageResponse(url, jo, null);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// A reply that can't be parsed is reported like a missing one, so the listener
					// still learns the request ended.
					ImageUploadModel.this.callback(url, null, null);
				}
			}
			else
			{
				ImageUploadModel.this.callback(url, null, null);
			}

			// Only a ProgressDialog is dismissed; a bar is left at its last value.
			if(progressObject != null)
			{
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
}
