/*
 * Signs a user in by email and password, and offers a dialog that requests a password reset by
 * email. Both the login and reset requests go through LoginModel, whose replies return to
 * OnMessageResponse and are told apart by URL suffix. The email is saved in the user_info
 * preferences after every successful login, but the password is saved only when the check box is
 * ticked, and both are prefilled on the next launch. A successful login opens HomeActivity and
 * closes this screen.
 */
package com.braneza.backup.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.BeeFramework.Utils.Utils;
import com.BeeFramework.activity.BaseActivity;
import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.ToastView;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.BackUpApp;
import com.braneza.backup.R;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.LoginModel;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements BusinessResponse
{
	private ImageView back;
	private EditText name;
	private EditText password;
	private Button login;
	private LoginModel loginModel;
	private TextView findPsd;
	/**
	 * The editor is kept for the life of the activity and committed only after a successful login.
	 */
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private CheckBox check;
	private String mail;
	private String psd;
	/**
	 * The dialog views are fields so that the GETPWD reply can update the dialog that sent the
	 * request.
	 */
	private TextView dia_ok;
	private EditText dia_email;
	private TextView dia_text;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		shared = this.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		editor = shared.edit();
		// On first run the defaults apply: an empty name, an empty password and the box unticked.
		String userName = shared.getString("userName", "");
		String savedPassword = shared.getString("password", "");
		boolean ischecked = shared.getBoolean("check", false);
		loginModel = new LoginModel(this);
		loginModel.addResponseListener(this);
		back = (ImageView) findViewById(R.id.login_back);
		name = (EditText) findViewById(R.id.login_name);
		password = (EditText) findViewById(R.id.login_password);
		login = (Button) findViewById(R.id.login_login);
		findPsd = (TextView) findViewById(R.id.login_findPsd);
		check = (CheckBox) findViewById(R.id.login_check);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		name.setText(userName);
		// The saved password is filled in only when it was saved with the box ticked. Otherwise
		// the field stays empty.
		if(ischecked == true)
		{
		password.setText(savedPassword);
		}
		else
		{
			password.setText("");
		}
		login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mail = name.getText().toString();
				psd = password.getText().toString();
				// Checks run in the order empty email, empty password, then email format, so only
				// the first failure is shown.
				if("".equals(mail))
				{
					ToastView toast = new ToastView(getApplicationContext(), "邮箱不能为空"); 
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else if("".equals(psd))
				{
					ToastView toast = new ToastView(getApplicationContext(), "密码不能为空"); 
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				else
				{
					if(Utils.isEmail(mail) == false)
					{
						ToastView toast = new ToastView(getApplicationContext(), "邮箱格式错误，请验证"); 
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else
					{
						// The device id and app version are sent along with the credentials.
						loginModel.login(mail,psd,BackUpApp.getDeviceId(LoginActivity.this), BackUpApp.getAppVersionName(LoginActivity.this));
					}
				}
			}
		});
		findPsd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each tap inflates a new dialog and repoints the dia_ fields at it.
				View dialogview = LayoutInflater.from(LoginActivity.this).inflate(R.layout.findpsd_dialog, null);
				Dialog mDialog = new Dialog(LoginActivity.this, R.style.dialog);
				mDialog.setContentView(dialogview);  
				// The dialog cannot be closed by touching outside it.
				mDialog.setCanceledOnTouchOutside(false);
				dia_email = (EditText) dialogview.findViewById(R.id.find_input_email);
				dia_ok = (TextView) dialogview.findViewById(R.id.find_ok);
				dia_text = (TextView) dialogview.findViewById(R.id.find_text);
				mDialog.show();
				dia_ok.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						if("".equals(dia_email.getText().toString()))
							{
							ToastView toast = new ToastView(LoginActivity.this, "邮箱不能为空");
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							}
						else
						{
							if(Utils.isEmail(dia_email.getText().toString()) == false)
								{
								ToastView toast = new ToastView(LoginActivity.this, "邮箱格式错误，请验证");
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								}
							else
							{
								// Reached only when the email is non-empty and well formed. The
								// dialog stays open until the reply arrives.
								loginModel.getPwd(dia_email.getText().toString());
							}
						}
					}
				});
			}
		});
	
	}
	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException
	{
		if (url.endsWith(ApiInterface.LOGIN))
		{
			Intent intent = new Intent(this,HomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			// Preferences are written after finish. The views can still be read here because
			// finish only schedules the end of the activity.
			finish();		
			editor.putString("userName", name.getText().toString());
			// When the box is unticked, any earlier saved password and the flag are cleared, so
			// the next launch shows an empty password.
			if(check.isChecked() == true)
			{
				editor.putString("password", password.getText().toString());
				editor.putBoolean("check", true);
			}
			else
			{
				editor.putString("password", "");
				editor.putBoolean("check", false);
			}
			
			// commit writes the preferences synchronously on the UI thread.
			editor.commit();
		}
		else if(url.endsWith(ApiInterface.GETPWD))
		{
			// Swaps the input and button for the message text, so the dialog cannot send a second
			// request.
			dia_text.setVisibility(View.VISIBLE);
			dia_ok.setVisibility(View.GONE);
			dia_email.setVisibility(View.GONE);						
		}
		
	}
}
