package com.braneza.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.braneza.backup.activity.LoginActivity;
import com.braneza.backup.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@Test
	public void startReachesTheLoginScreen() throws Exception
	{
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity login = Host.startNext();
		assertTrue(login instanceof LoginActivity);
		assertTrue(Host.screen(login).contains("找回密码"));
	}

	@Test
	public void signInChecksTheFormFirst()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("邮箱不能为空", signIn(login, "", "secret"));
		assertEquals("密码不能为空", signIn(login, "a@b.com", ""));
		assertEquals("邮箱格式错误，请验证", signIn(login, "not-an-email", "secret"));
	}

	private static String signIn(Activity login, String mail, String password)
	{
		((EditText) login.findViewById(R.id.login_name)).setText(mail);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_login).performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
