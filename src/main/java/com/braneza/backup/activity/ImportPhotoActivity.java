/*
 * Shows the server's picture list and lets the user pick images to restore to the device.
 * DownloadPhotoModel fetches the list, and when the PICTURE_LIST reply arrives, setMessage swaps
 * in a fresh adapter over picture_list. The restore button uses the same flag states as the backup
 * screen: the first tap enables selection, and the second writes each picked picture's name and
 * url as a JSON array to photo_download.txt under ApiInterface.FILEPATH, then restarts the
 * imageDownload service. The scroll listener shows the time of the picture at the top of the list.
 */
package com.braneza.backup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.ToastView;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.R;
import com.braneza.backup.adapter.DownloadPhotoAdapter;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.DownloadPhotoModel;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportPhotoActivity extends BaseActivity implements
		BusinessResponse
{
	private DownloadPhotoModel photoModel;
	private ListView listView;
	private DownloadPhotoAdapter adapter;
	private ImageView back;
	/**
	 * Public static, so these can be reached without an instance. Each onCreate repoints them at
	 * the newest screen.
	 */
	public static ProgressBar pro;
	private TextView upload;
	private TextView time;
	public static LinearLayout pro_view;
	private ImageView pro_close;
	public static TextView text;
	private JSONArray jsonArray = new JSONArray();
	/**
	 * 0 means the normal state, 1 means selection, and 2 means a restore has been started.
	 */
	public static int flag = 0;// 0表示普通状态，1表示选定状态，2表示上传状态
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.download_photo_list);
		// Reset on every creation because the static value outlives earlier instances.
		flag = 0;
		photoModel = new DownloadPhotoModel(this);
		// Registered before getPhotoList runs at the end of onCreate, so the list reply reaches
		// OnMessageResponse.
		photoModel.addResponseListener(this);
		back = (ImageView) findViewById(R.id.download_photo_list_back);
		upload = (TextView) findViewById(R.id.download_photo_list_upload);
		pro_view = (LinearLayout) findViewById(R.id.download_photo_pro_view);
		pro = (ProgressBar) findViewById(R.id.download_photo_progress);
		pro_close = (ImageView) findViewById(R.id.download_photo_close);
		text = (TextView) findViewById(R.id.download_photo_text);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				finish();
			}
		});
		pro_close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				pro_view.setVisibility(View.GONE);
			}
		});
		upload.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//普通状态
				if(flag == 0)
				{
					flag = 1;//选定状态
					upload.setText("还 原");
					adapter.notifyDataSetChanged();
				}
				//选定状态
				else if(flag == 1)
				{
					//有选中图片
					if(adapter.imageList.size() > 0)
					{
						// flag stays 2 after a successful start, so later taps match neither
						// branch here.
						flag = 2;
						pro_view.setVisibility(View.VISIBLE);						
						for (int i = 0; i < adapter.imageList.size(); i++)
						{
							JSONObject jsonItem = new JSONObject();
							try
							{
								// Uses the same keys as the upload file, with pic_name and url
								// filling imageName and imagePath.
								jsonItem.put("imageName",adapter.imageList.get(i).pic_name);
								jsonItem.put("imagePath",adapter.imageList.get(i).url);
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
							jsonArray.put(jsonItem);
						}
						// FileOutputStream truncates any earlier photo_download.txt, so the file
						// holds only this array.
						File saveFile = new File(ApiInterface.FILEPATH + "photo_download.txt");
						try
						{
							FileOutputStream outStream = new FileOutputStream(saveFile);
							outStream.write(jsonArray.toString().getBytes());
							outStream.close();
						} catch (Exception e)
						{
							// If the write fails, the state returns to selection mode and the
							// array is emptied, so a retry starts from an empty list.
							flag = 1;
							pro_view.setVisibility(View.GONE);
							jsonArray = new JSONArray();
							ToastView toast = new ToastView(getApplicationContext(), "生成文件出错");
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							return;
						}
						Intent intent = new Intent();
						intent.setAction("com.BeeFramework.service.imageDownload");
						intent.setPackage(getPackageName());
						// Stopping first makes a service already started in onCreate be created
						// again, instead of only receiving another start command.
						stopService(intent);
						startService(intent);	
						// Empties the selection after the service has been started.
						adapter.imageList.clear();
					}
					else
					{
						ToastView toast = new ToastView(getApplicationContext(), "请选定要恢复的图片"); 
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					
				}
				
			}
		});
		time = (TextView) findViewById(R.id.download_photo_list_time);
		listView = (ListView)findViewById(R.id.download_photo_list);
		// Built before getPhotoList runs, over whatever picture_list holds at this point.
		// setMessage rebuilds it after the reply arrives.
		adapter = new DownloadPhotoAdapter(this, photoModel.picture_list);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{}	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				// Only checks that the list is non-empty. The index is firstVisibleItem * 3, so
				// with the first visible row at 2 the label reads picture 6.
				if(photoModel.picture_list.size() > 0)
				{
				time.setText(photoModel.picture_list.get(((firstVisibleItem + 1) * 3) - 3).time);
				}
			}
		});
		Intent intent = new Intent();
		intent.setAction("com.BeeFramework.service.imageDownload");
		intent.setPackage(getPackageName());
		// The service is started before the list request is sent.
		startService(intent);
		photoModel.getPhotoList();
	}
	/**
	 * Rebuilds the adapter over the current picture_list and attaches the scroll listener again
	 * with the same index rule.
	 */
	public void setMessage()
	{
		adapter = new DownloadPhotoAdapter(this, photoModel.picture_list);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{}	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				if(photoModel.picture_list.size() > 0)
				{
				time.setText(photoModel.picture_list.get(((firstVisibleItem + 1) * 3) - 3).time);
				}
			}
		});
	}
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException
	{
		// Replies for any other URL are ignored.
		if(url.endsWith(ApiInterface.PICTURE_LIST))
		{
			setMessage();
		}		
	}
	
}
