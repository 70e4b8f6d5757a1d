/*
 * Shows the settings screen: an animated ring fills to 100 minus the "percent" extra, three on/off
 * switches are loaded from the "userInfo" preferences, and rows open other screens. A Timer thread
 * advances the shared progress counter and hands each step to the main-thread handler, which is
 * the only code that touches the ring and text. The network switch is saved locally on click. The
 * call and push switches send a request through UserInfoModel and flip their icon, field and
 * stored value only when OnMessageResponse sees the matching reply. A rightward swipe or the back
 * icon closes the screen.
 */
package com.braneza.backup.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.CircleProgress;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.BackUpApp;
import com.braneza.backup.R;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.UserInfoModel;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener,BusinessResponse
{
	private ImageView back;
	private LinearLayout setting_view;
	
	private UserInfoModel userInfoModel;
	private CircleProgress mProgress;
	private TextView text;
	/**
	 * Used share read from the "percent" extra; the ring stops at 100 - per.
	 */
	private int per;
	private Timer timer;
	/**
	 * Written by the timer thread and read by the handler on the main thread; it counts up from 0,
	 * one step per tick.
	 */
	private int progress = 0;
	private ImageView call_icon,net_icon,push_icon;
	private LinearLayout about_app,about_geekZoo,self_setting;
	private Button quit;
	private SharedPreferences sh ;
	private SharedPreferences.Editor editor;
	/**
	 * In-memory copies of the stored switch states; onCreate overwrites these initial values from
	 * preferences, so the initializers here are not the defaults that apply.
	 */
	private boolean call_flag = true;
	private boolean net_flag = true;
	private boolean push_flag = true;
	/**
	 * Raw X of the last ACTION_DOWN on setting_view, compared on ACTION_UP to detect a swipe.
	 */
	private float oldX ;
	
	/**
	 * Created during field initialization on the main thread, so handleMessage runs there; what 0
	 * redraws the ring and what 1 shows the final text, because the timer thread must not update
	 * views itself.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
				case 0:
					mProgress.setMainProgress(progress);
					break;
				case 1:
					text.setText(progress + "%可用空间");
					break;
			}
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		userInfoModel = new UserInfoModel(this);
		userInfoModel.addResponseListener(this);
		
		//获取内存使用占比
		String percent = getIntent().getStringExtra("percent");
		// Integer.valueOf needs the extra to be a decimal integer string.
		per = Integer.valueOf(percent);
		
		setting_view = (LinearLayout) findViewById(R.id.setting_view);
		back = (ImageView) findViewById(R.id.setting_back);
		mProgress  = (CircleProgress) findViewById(R.id.setting_progress);
		text = (TextView) findViewById(R.id.setting_text);
		call_icon = (ImageView) findViewById(R.id.setting_call_icon);
		net_icon = (ImageView) findViewById(R.id.setting_3g_icon);
		push_icon = (ImageView) findViewById(R.id.setting_push_icon);
		about_geekZoo = (LinearLayout) findViewById(R.id.setting_about_geekZoo);
		about_app = (LinearLayout) findViewById(R.id.setting_aboutApp);
		self_setting = (LinearLayout) findViewById(R.id.setting_selfSetting);
		quit = (Button) findViewById(R.id.setting_quit);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});
		
		call_icon.setOnClickListener(this);
		net_icon.setOnClickListener(this);
		push_icon.setOnClickListener(this);
		about_geekZoo.setOnClickListener(this);
		about_app.setOnClickListener(this);
		self_setting.setOnClickListener(this);
		quit.setOnClickListener(this);
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			
			@Override
			public void run() {
				progress ++;
				// With per = 40 the counter stops at 60: the tick that reaches 60 cancels the
				// timer and posts what 1, then still falls through to post what 0 so the ring
				// draws 60.
				if(progress >= (100 - per))
				{
					timer.cancel();
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
			}
		};
		
		// First tick after 300 ms, then every 8 ms; per = 40 needs 60 ticks, about 480 ms after
		// the delay.
		timer.schedule(timerTask, 300, 8);
		sh = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		editor = sh.edit();
		// Defaults when nothing is stored: call off, network off, push on.
		call_flag = sh.getBoolean("call_flag", false);
		net_flag = sh.getBoolean("net_flag", false);
		push_flag = sh.getBoolean("push_flag", true);
		if(call_flag)
			call_icon.setImageResource(R.drawable.setting_on_icon);
		else
			call_icon.setImageResource(R.drawable.setting_off_icon);
		if(net_flag)
			net_icon.setImageResource(R.drawable.setting_on_icon);
		else
			net_icon.setImageResource(R.drawable.setting_off_icon);
		
		if(push_flag)
			push_icon.setImageResource(R.drawable.setting_on_icon);
		else
			push_icon.setImageResource(R.drawable.setting_off_icon);
		
		// A release more than 150 raw pixels to the right of the press closes the screen; leftward
		// or shorter moves do nothing.
		setting_view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						oldX = event.getRawX();
						break;
					case MotionEvent.ACTION_UP:
						if((event.getRawX() - oldX) > 150)
							SettingActivity.this.finish();
						break;
				}
				// Consuming every event keeps this listener receiving the ACTION_UP that follows
				// the ACTION_DOWN.
				return true;
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId())
		{
			case R.id.setting_selfSetting:
				intent = new Intent(this, SelfSettingActivity.class);
				startActivity(intent);
				break;
			case R.id.setting_call_icon:
				// The icon and call_flag are not changed here; userBeep gets 0 to turn an on
				// switch off and 1 to turn it on, and the visible flip waits for
				// OnMessageResponse.
				if(call_flag)
				{
					userInfoModel.userBeep(0, BackUpApp.getDeviceId(this), BackUpApp.getAppVersionName(this));
				}
				else
				{
					userInfoModel.userBeep(1, BackUpApp.getDeviceId(this), BackUpApp.getAppVersionName(this));
				}
				break;
			case R.id.setting_3g_icon:
				// The network switch needs no server call, so its icon, field and preference
				// change together and are committed right away.
				if(net_flag)
				{
					net_icon.setImageResource(R.drawable.setting_off_icon);
					net_flag = false;
					editor.putBoolean("net_flag", false);
					editor.commit();
				}
				else
				{
					net_icon.setImageResource(R.drawable.setting_on_icon);
					net_flag = true;
					editor.putBoolean("net_flag", true);
					editor.commit();
				}
				break;
			// Works like the call toggle: sends 0 when currently on and 1 when off.
			case R.id.setting_push_icon:
				if(push_flag)
				{
					userInfoModel.userPush(0, BackUpApp.getDeviceId(this), BackUpApp.getAppVersionName(this));
				}
				else
				{
					userInfoModel.userPush(1, BackUpApp.getDeviceId(this), BackUpApp.getAppVersionName(this));
				}
				break;
			case R.id.setting_about_geekZoo:
				intent = new Intent(SettingActivity.this, AboutActivity.class);
				intent.putExtra("type", "geek");
				startActivity(intent);
				break;
			case R.id.setting_aboutApp:
				intent = new Intent(SettingActivity.this, AboutActivity.class);
				intent.putExtra("type", "liubei");
				startActivity(intent);
				break;
			// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing HomeActivity in
			// the task, this screen included, instead of stacking a new one.
			case R.id.setting_quit:
				intent = new Intent(SettingActivity.this,HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status)throws JSONException 
	{
		// The request is picked by URL suffix only; jo and status are not read, so any reply that
		// reaches here flips the switch from its current state.
		if(url.endsWith(ApiInterface.USER_PUSH))
		{
			if(push_flag)
			{
				push_icon.setImageResource(R.drawable.setting_off_icon);
				push_flag = false;
				editor.putBoolean("push_flag", false);
				editor.commit();
			}
			else
			{
				push_icon.setImageResource(R.drawable.setting_on_icon);
				push_flag = true;
				editor.putBoolean("push_flag", true);
				editor.commit();
			}
		}
		else if(url.endsWith(ApiInterface.USER_BEEP))
		{
			if(call_flag)
			{
				call_icon.setImageResource(R.drawable.setting_off_icon);
				call_flag = false;
				editor.putBoolean("call_flag", false);
				editor.commit();
			}
			else
			{
				call_icon.setImageResource(R.drawable.setting_on_icon);
				call_flag = true;
				editor.putBoolean("call_flag", true);
				editor.commit();
			}
		}
	}
	
}
