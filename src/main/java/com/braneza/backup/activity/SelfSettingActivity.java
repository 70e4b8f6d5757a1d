/*
 * Builds a settings screen from the self_setting layout. The top bar's back arrow closes it and
 * its title is set in code. Each of the two rows starts its own activity with startActivity, so
 * nothing comes back to this screen.
 */
package com.braneza.backup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.braneza.backup.R;

/**
 * Personal settings, opened from SettingActivity: one row to change the profile, one to change
 * the password.
 */
public class SelfSettingActivity extends BaseActivity
{
	private ImageView back;
	private TextView title;
	private LinearLayout info;
	private LinearLayout password;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setContentView has to run before the findViewById calls below, because before it they
		// find no views and return null.
		setContentView(R.layout.self_setting);

		back = (ImageView) findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Finishing removes this screen from the back stack, the same as pressing the
				// system back key.
				SelfSettingActivity.this.finish();
			}
		});
		title = (TextView) findViewById(R.id.top_view_title);
		title.setText("个人设置");
		info = (LinearLayout) findViewById(R.id.self_setting_info);
		password = (LinearLayout) findViewById(R.id.self_setting_password);

		info.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Started without asking for a result, so changes made on that screen are not read
				// back here.
				Intent intent = new Intent(SelfSettingActivity.this, ChangeInfoActivity.class);
				startActivity(intent);
			}
		});

		password.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(SelfSettingActivity.this, ChangePasswordActivity.class);
				startActivity(intent);
			}
		});
	}
}
