/*
 * Checks the login path with no server running, since LoginTest does not extend AppTest. The
 * splash screen hands over to LoginActivity, the form checks answer with toasts, a failed request
 * leaves the screen open, and NetworkStateService reports a lost connection. Each check reads the
 * app's latest toast.
 */
package com.braneza.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.BeeFramework.service.NetworkStateService;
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
		// SplashActivity starts LoginActivity and finishes; Host then starts the queued screen so
		// its text can be read.
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity login = Host.startNext();
		assertTrue(login instanceof LoginActivity);
		assertTrue(Host.screen(login).contains("找回密码"));
	}

	@Test
	public void signInChecksTheFormFirst()
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each call leaves exactly one check failing, so the toast returned names that check.
		assertEquals("邮箱不能为空", signIn(login, "", "secret"));
		assertEquals("密码不能为空", signIn(login, "a@b.com", ""));
		assertEquals("邮箱格式错误，请验证", signIn(login, "not-an-email", "secret"));
	}

	@Test
	public void signInWithNoServerTellsTheUser() throws Exception
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With no server the request fails, and its toast only comes once the looper has run,
		// hence idleUntil.
		signIn(login, "a@b.com", "secret");
		assertTrue(Host.idleUntil(() -> "网络错误，请检查网络连接".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(login.isFinishing());
	}

	@Test
	public void lostConnectionIsToldWhileTheWatchRuns()
	{
		Robolectric.buildService(NetworkStateService.class).create();
		ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the active network and then broadcasting CONNECTIVITY_ACTION stands for the
		// system's notice; idling the main looper delivers it to the service.
		shadowOf(manager).setActiveNetworkInfo(null);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络连接已断开", ShadowToast.getTextOfLatestToast());
	}

	private static String signIn(Activity login, String mail, String password)
	{
		((EditText) login.findViewById(R.id.login_name)).setText(mail);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_login).performClick();
		// This is the app's latest toast, so it is an earlier one if this click showed none.
		return ShadowToast.getTextOfLatestToast();
	}
}
