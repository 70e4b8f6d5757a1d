/*
 * Lists the images found under the directory passed as the "path" intent extra and lets the user
 * pick some for backup. The upload button drives a three-step state held in the static flag: the
 * first tap turns on selection, and the second writes the picked images as a JSON array to
 * photo.txt under ApiInterface.FILEPATH, then restarts the imageUpload service. DownloadPhotoModel
 * fetches the server's picture list, and when that reply arrives the adapter is rebuilt so it can
 * use picture_list_unpadded alongside the local image list. The scroll listener shows the date of
 * the image at the top of the list.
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
import com.braneza.backup.adapter.BackUpPhotoAdapter;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.DownloadPhotoModel;
import com.braneza.backup.model.PhotoModel;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportPhotoActivity extends BaseActivity implements
		BusinessResponse
{
	private PhotoModel photoModel;
	private DownloadPhotoModel downloadPhotoModel;
	private ListView listView;
	private BackUpPhotoAdapter adapter;
	private ImageView back;
	/**
	 * The progress widgets, text and flag are public static, so they can be reached without an
	 * instance. Each onCreate overwrites them, so they point at the most recently created screen.
	 */
	public static ProgressBar pro;
	private TextView upload;
	private TextView time;
	public static LinearLayout pro_view;
	private ImageView pro_close;
	public static TextView text;
	/**
	 * Filled on the second tap of the upload button and serialized whole into photo.txt.
	 */
	private JSONArray jsonArray = new JSONArray();
	public static int flag = 0;// 0表示普通状态，1表示选定状态，2表示上传状态
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.backup_photo_list);
		// Reset on every creation because the static value outlives any earlier instance of this
		// activity.
		flag = 0;
		String path = getIntent().getStringExtra("path");
		photoModel = new PhotoModel(this);
		photoModel.getImageList(path);
		downloadPhotoModel = new DownloadPhotoModel(this);
		// Registered before getPhotoList runs at the end of onCreate, so the PICTURE_LIST reply
		// reaches OnMessageResponse.
		downloadPhotoModel.addResponseListener(this);
		back = (ImageView) findViewById(R.id.photo_list_back);
		upload = (TextView) findViewById(R.id.photo_list_upload);
		pro_view = (LinearLayout) findViewById(R.id.backup_photo_pro_view);
		pro = (ProgressBar) findViewById(R.id.backup_photo_progress);
		pro_close = (ImageView) findViewById(R.id.backup_photo_close);
		text = (TextView) findViewById(R.id.backup_photo_text);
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
				ExportPhotoActivity.pro_view.setVisibility(View.GONE);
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
					upload.setText("备 份");//显示备份
					// Redraws the rows after flag has changed.
					adapter.notifyDataSetChanged();//更新界面
				}
				//选定状态
				else if(flag == 1)
				{
					//有选中图片
					if(adapter.imageList.size() > 0)
					{						
						pro_view.setVisibility(View.VISIBLE);
						// flag stays 2 after a successful start, so later taps match neither
						// branch here.
						flag = 2;
						for (int i = 0; i < adapter.imageList.size(); i++)
						{
							JSONObject jsonItem = new JSONObject();
							try
							{
								jsonItem.put("imageName",adapter.imageList.get(i).imageName);
								jsonItem.put("imagePath",adapter.imageList.get(i).imagePath);
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
							jsonArray.put(jsonItem);
						}
						// FileOutputStream truncates any earlier photo.txt, so the file holds only
						// this array.
						File saveFile = new File(ApiInterface.FILEPATH + "photo.txt");
						try
						{
							FileOutputStream outStream = new FileOutputStream(saveFile);
							outStream.write(jsonArray.toString().getBytes());
							outStream.close();
						} catch (Exception e)
						{
							// If the write fails, the state rolls back to selection mode and the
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
						intent.setAction("com.BeeFramework.service.imageUpload");
						intent.setPackage(getPackageName());
						// Stopping first means a service already started in onCreate is destroyed
						// and created again, instead of only receiving another start command.
						stopService(intent);
						startService(intent);	
						// Empties the selection once the service has been started.
						adapter.imageList.clear();
					}
					else
					{
						ToastView toast = new ToastView(getApplicationContext(), "请选定要上传的图片"); 
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					
				}				
			}
		});
		time = (TextView) findViewById(R.id.photo_list_time);
		listView = (ListView)findViewById(R.id.photo_list);
		adapter = new BackUpPhotoAdapter(this, photoModel.imageList,downloadPhotoModel.picture_list_unpadded);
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
				// This equals firstVisibleItem * 3. With the first visible row at 4, the label
				// shows the date of image 12. The bounds check skips indexes past the end of the
				// list.
				int position = ((firstVisibleItem + 1) * 3) - 3;
				if(position >= 0 && position < photoModel.imageList.size())
				{
					time.setText(photoModel.imageList.get(position).imageLastTime);
				}
			}
		});
		downloadPhotoModel.getPhotoList();
		Intent intent = new Intent();
		intent.setAction("com.BeeFramework.service.imageUpload");
		intent.setPackage(getPackageName());
		startService(intent);
	}
	
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)
			throws JSONException
	{
		if(url.endsWith(ApiInterface.PICTURE_LIST))
		{
			// The reply means picture_list_unpadded has been filled, so a new adapter is built and
			// set. The scroll listener is registered again with the same index rule.
			adapter = new BackUpPhotoAdapter(this, photoModel.imageList,downloadPhotoModel.picture_list_unpadded);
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
					int position = ((firstVisibleItem + 1) * 3) - 3;
					if(position >= 0 && position < photoModel.imageList.size())
					{
						time.setText(photoModel.imageList.get(position).imageLastTime);
					}
				}
			});
		}		
	}

	
}
