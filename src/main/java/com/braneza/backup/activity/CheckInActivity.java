/*
 * The button calls LoginModel.clockIn, and the screen registers itself as that model's listener,
 * so replies the model passes on arrive in OnMessageResponse. Only a reply whose URL ends with
 * ApiInterface.CLOCK is used. Its result.next_time string is shown in the body text. The back
 * arrow finishes the screen.
 */
package com.braneza.backup.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.BeeFramework.activity.BaseActivity;
import com.BeeFramework.model.BusinessResponse;
import com.androidquery.callback.AjaxStatus;
import com.braneza.backup.R;
import com.braneza.backup.model.ApiInterface;
import com.braneza.backup.model.LoginModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check-in screen, opened from HomeActivity while the user may check in. The CLOCK reply tells
 * when the next check-in is allowed.
 */
public class CheckInActivity extends BaseActivity implements BusinessResponse
{
	private ImageView back;
	private TextView title;
	private TextView text;
	private Button ok;
	private LoginModel loginModel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_in);

		loginModel = new LoginModel(this);
		// Registration happens in onCreate, before the button can be tapped, so the first clockIn
		// reply already finds this screen in the model's listener list.
		loginModel.addResponseListener(this);

		back = (ImageView) findViewById(R.id.top_view_back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CheckInActivity.this.finish();
			}
		});
		title = (TextView) findViewById(R.id.top_view_title);
		title.setText("签到");
		text = (TextView) findViewById(R.id.check_in_text);
		ok = (Button) findViewById(R.id.check_in_ok);

		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loginModel.clockIn();
			}
		});
	}

	@Override
	public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException
	{
		if (url.endsWith(ApiInterface.CLOCK))
		{
			// next_time is shown as the server sends it. optString gives an empty string when that
			// field is absent.
			String next_time = jo.optJSONObject("result").optString("next_time");
			text.setText("签到成功，" + next_time + "之后可以再次签到");
		}
	}
}
