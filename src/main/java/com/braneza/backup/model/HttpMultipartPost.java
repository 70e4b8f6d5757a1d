/*
 * An AsyncTask that POSTs one file as the multipart part "file" to a given URL. While the body is
 * written it publishes a percentage to a ProgressDialog or ProgressBar, and it dismisses a dialog
 * at the end. HttpParams, when given, are set on the request. The reply text is returned from
 * doInBackground, but onPostExecute uses it only to end the progress display.
 */
package com.braneza.backup.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, String>
{
	Context mContext;
	String url;
	String filePath;
	Object progressObject;
	ProgressDialog pd;
	/**
	 * Apache HttpParams hold request settings, not form fields. When this is null the request
	 * keeps its defaults.
	 */
	HttpParams params;
	long totalSize;
	
	public HttpMultipartPost(Context context, String url, String file, HttpParams params, Object object)
	{
		this.mContext = context;
		this.url = url;
		this.filePath = file;
		this.progressObject = object;
		this.params = params;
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
	                // Percent of the entity written: num 3000 of totalSize 12000 gives 25.
	                publishProgress((int) ((num / (float) totalSize) * 100));
	                // Logs each progress report with the byte count.
	                Log.e("hahah", "************" + num + "**************");
	            }
			});

			if (filePath != null)
			{
				File file = new File(filePath);
				multipartContent.addPart("file", new FileBody(file));
				// With a null filePath no part is added and totalSize stays 0.
				totalSize = multipartContent.getContentLength();
			}

			httpPost.setEntity(multipartContent);
			if(this.params != null)
			{
				httpPost.setParams(this.params);
			}
			HttpResponse response = httpClient.execute(httpPost, localContext);
			str = EntityUtils.toString(response.getEntity());
		}
		catch (Exception e)
		{
			System.out.println(e);
			str = null;
		}
		return str;
	}
	
	@Override
    protected void onProgressUpdate(Integer... progress)
	{
		if (progressObject.getClass().equals(ProgressDialog.class))
		{
			((ProgressDialog)progressObject).setProgress(progress[0]);
		}
		else if (progressObject.getClass().equals(ProgressBar.class))
		{
			((ProgressBar)progressObject).setProgress(progress[0]);
		}
	}
	
	@Override
    protected void onPostExecute(String result)
	{
		// The result is not read here; only a dialog passed as the progress object is closed.
		if (progressObject.getClass().equals(ProgressDialog.class))
		{
			((ProgressDialog)progressObject).dismiss();
		}
		else if (progressObject.getClass().equals(ProgressBar.class))
		{
		
		}
	}
}
