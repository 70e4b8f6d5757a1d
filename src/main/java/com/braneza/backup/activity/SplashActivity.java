package com.braneza.backup.activity;

import android.content.Intent;
import android.os.Bundle;

import com.BeeFramework.activity.BaseActivity;
import com.braneza.backup.R;

/**
 * Launcher screen. It opens LoginActivity and finishes; HomeActivity comes back here after quit
 * and after a password change.
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
