/*
 * Changes the account password. The button checks three fields locally and only then calls
 * LoginModel.change_psd. Its USER_UPDATEPWD response, delivered to OnMessageResponse, shows a
 * toast and sends the user back to HomeActivity. The back icon or a rightward swipe closes the
 * screen without changes.
 */
package com.braneza.backup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.ToastView;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.R;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.LoginModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements BusinessResponse
{
	private LoginModel loginModel;
	private ImageView back;
	private Button change;
	private EditText oldPsd;
	private EditText newPsd;
	private EditText newPsd2;
	private TextView title;
	/**
	 * Raw X of the last ACTION_DOWN, compared on ACTION_UP to detect a rightward swipe.
	 */
	private float oldX;
	private LinearLayout change_password_view;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		back = (ImageView) findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ChangePasswordActivity.this.finish();
			}
		});
		title = (TextView) findViewById(R.id.top_view_title);
		title.setText("重置密码");
		change_password_view = (LinearLayout) findViewById(R.id.change_password_view);
		oldPsd = (EditText) findViewById(R.id.change_oldPsd);
		newPsd = (EditText) findViewById(R.id.change_newPsd);
		newPsd2 = (EditText) findViewById(R.id.change_newPsd2);
		change = (Button) findViewById(R.id.change_changePsd);
		
		change.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The checks run in order and stop at the first failure: empty old password, empty
				// new password, then new password and repeat differ. For example, new "abc" with
				// repeat "abd" stops at the third check.
				if (oldPsd.getText().toString().equals(""))
				{
					ToastView toast = new ToastView(getApplicationContext(), "旧密码不能为空");
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else if (newPsd.getText().toString().equals(""))
				{
					ToastView toast = new ToastView(getApplicationContext(), "新密码不能为空");
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else if (!newPsd.getText().toString().equals(newPsd2.getText().toString()))
				{
					ToastView toast = new ToastView(getApplicationContext(), "密码不一致，请重新输入");
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else
				{
					loginModel.change_psd(oldPsd.getText().toString(), newPsd.getText().toString());
				}
				
			}
		});
		// Set after the click listener that uses it; no click can arrive before onCreate returns.
		loginModel = new LoginModel(this);
		loginModel.addResponseListener(this);
		
		// swiping right closes the screen
		change_password_view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						oldX = event.getRawX();
						break;
					
					case MotionEvent.ACTION_UP:
						// Example: a press at 50 and a release at 210 give 160, which exceeds 150
						// and closes the screen.
						if (event.getRawX() - oldX > 150)
						{
							finish();
						}
						break;
					
					default:
						break;
				}
				
				// Consuming ACTION_DOWN is what makes the matching ACTION_UP reach this listener.
				return true;
			}
		});
	}
	
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException
	{
		if (url.endsWith(ApiInterface.USER_UPDATEPWD))
		{
			ToastView toast = new ToastView(getApplicationContext(), "密码修改成功，请重新登录");
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			Intent intent = new Intent(this, HomeActivity.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, if a HomeActivity is already in the task, every
			// activity above it is finished, including this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
}
