/*
 * Both the back arrow and a tap on the image finish the screen. In between, "from" picks
 * WebImageView's local-file loader or its URL loader, and each shows the default image first.
 */
package com.braneza.backup.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.BeeFramework.view.WebImageView;
import com.braneza.backup.R;

/**
 * Shows one picture. Extra "path" is a local file when "from" is "export" and a URL when it is
 * "import". A tap on the picture closes the screen.
 */
public class PhotoDetailActivity extends BaseActivity
{
	private ImageView back;
	private TextView title;
	private WebImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_detail);

		back = (ImageView) findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PhotoDetailActivity.this.finish();
			}
		});
		title = (TextView) findViewById(R.id.top_view_title);
		title.setText("查看照片");
		image = (WebImageView) findViewById(R.id.photo_detail_image);

		String path = getIntent().getStringExtra("path");
		String from = getIntent().getStringExtra("from");
		// When "from" is missing or has any other value, neither branch runs and the view keeps
		// whatever the layout gives it.
		if ("export".equals(from))
		{
			// A local file is decoded at the display width in pixels, so a large photo is not
			// loaded at full size.
			image.setImageWithSDCard(this, path, R.drawable.default_image, getResources().getDisplayMetrics().widthPixels);
		}
		else if ("import".equals(from))
		{
			image.setImageWithURL(this, path, R.drawable.default_image);
		}

		image.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PhotoDetailActivity.this.finish();
			}
		});
	}
}
