/*
 * PhotoFileModel.getPhotoFile is called once in onCreate, before the adapter is set. The adapter
 * reads the model's imagePath_list directly for its count, items and rows, and the click listener
 * reads the same list by position. Nothing here reloads the list or notifies the adapter of
 * changes.
 */
package com.braneza.backup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.BeeFramework.view.WebImageView;
import com.braneza.backup.R;
import com.braneza.backup.model.PhotoFileModel;
import com.braneza.backup.protocol.FILEPATH;

/**
 * Export step one: lists the folders that hold pictures, each with a picture, its name and its
 * count. A tap opens ExportPhotoActivity with the folder as extra "path".
 */
public class PhotoFilePathActivity extends BaseActivity
{
	private ImageView back;
	private TextView title;
	private ListView listView;
	private PhotoFileModel photoFileModel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_file_path);

		back = (ImageView) findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PhotoFilePathActivity.this.finish();
			}
		});
		title = (TextView) findViewById(R.id.top_view_title);
		title.setText("选择相册");

		photoFileModel = new PhotoFileModel(this);
		// The list is read straight from the model by getCount and getView, so it must hold the
		// folders before the ListView first lays out.
		photoFileModel.getPhotoFile();

		listView = (ListView) findViewById(R.id.photo_file_path_list);
		listView.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return photoFileModel.imagePath_list.size();
			}

			@Override
			public Object getItem(int position)
			{
				return photoFileModel.imagePath_list.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				// Row ids are simply positions, because the list holds no other key.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Rows are recycled: a view is inflated only when ListView has none to reuse, and
				// every field is set again below so no old row's data remains.
				if (convertView == null)
				{
					convertView = LayoutInflater.from(PhotoFilePathActivity.this).inflate(R.layout.photo_file_path_item, null);
				}
				WebImageView image = (WebImageView) convertView.findViewById(R.id.photo_file_path_item_image);
				TextView name = (TextView) convertView.findViewById(R.id.photo_file_path_item_name);
				TextView num = (TextView) convertView.findViewById(R.id.photo_file_path_item_num);
				FILEPATH item = photoFileModel.imagePath_list.get(position);
				// Thumbnails are decoded at a target width of 150 instead of full size.
				image.setImageWithSDCard(PhotoFilePathActivity.this, item.first_image_path, R.drawable.default_image, 150);
				// The name is the text after the last slash, so "/sdcard/DCIM/Camera" gives
				// "Camera". A path with no slash is kept whole, because lastIndexOf returns -1.
				name.setText(item.filepath.substring(item.filepath.lastIndexOf("/") + 1));
				num.setText(item.file_num + "张照片");
				return convertView;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(PhotoFilePathActivity.this, ExportPhotoActivity.class);
				intent.putExtra("path", photoFileModel.imagePath_list.get(position).filepath);
				startActivity(intent);
			}
		});
	}
}
