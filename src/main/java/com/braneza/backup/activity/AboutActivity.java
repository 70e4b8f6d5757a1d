/*
 * Text screen. It reads one extra once in onCreate, fills the title and body from it, and its back
 * arrow finishes it.
 */
package com.braneza.backup.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.braneza.backup.BackUpApp;
import com.braneza.backup.R;

/**
 * About screen. Extra "type" "geek" tells about the development team, "liubei" about the app and
 * its version.
 */
public class AboutActivity extends BaseActivity
{
	private ImageView back;
	private TextView title;
	private TextView text;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		back = (ImageView) findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AboutActivity.this.finish();
			}
		});
		title = (TextView) findViewById(R.id.top_view_title);
		text = (TextView) findViewById(R.id.about_text);

		String type = getIntent().getStringExtra("type");
		// Calling equals on the literal copes with a missing extra. Any value other than "geek",
		// or none, shows the app text with the version name.
		if ("geek".equals(type))
		{
			title.setText("关于我们");
			text.setText("本软件由一个小型开发团队设计和开发。\n\n我们希望让每个人都能轻松、安全地保存手机里的重要数据。感谢您的使用，欢迎提出宝贵意见。");
		}
		else
		{
			title.setText("关于软件");
			text.setText("当前版本：" + BackUpApp.getAppVersionName(this)
					+ "\n\n本软件可以把手机中的通讯录、通话记录、短信和照片备份到服务器，换机或数据丢失后可随时取回。");
		}
	}
}
