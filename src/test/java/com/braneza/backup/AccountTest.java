/*
 * Robolectric tests that drive the account screens against the test server set up in AppTest:
 * sign-in, password recovery, home, check-in, settings, profile and password changes, and
 * quitting. Each test types into views or clicks them, then polls with waitFor until a toast, a
 * view or the server's state matches. Host.startNext hands back, in order, the activities the app
 * asked to start, or null when it asked for none, so its results check where each screen leads.
 */
package com.braneza.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.braneza.backup.activity.AboutActivity;
import com.braneza.backup.activity.ChangeInfoActivity;
import com.braneza.backup.activity.ChangePasswordActivity;
import com.braneza.backup.activity.CheckInActivity;
import com.braneza.backup.activity.HomeActivity;
import com.braneza.backup.activity.LoginActivity;
import com.braneza.backup.activity.SelfSettingActivity;
import com.braneza.backup.activity.SettingActivity;
import com.braneza.backup.model.ImageUploadModel;
import com.braneza.backup.model.DownloadPhotoModel;
import com.braneza.backup.protocol.PICTURE;
import com.external.activeandroid.query.Select;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

public class AccountTest extends AppTest
{
	@Test
	public void signInRemembersThePasswordAndAWrongOneStaysOnLogin() throws Exception
	{
		LoginActivity login = submitLogin("ann@example.com", "secret", true);
		waitFor(() -> login.isFinishing());
		assertTrue(Host.startNext() instanceof HomeActivity);

		// A fresh login screen should come up with the password filled in, because remember was
		// checked at the first sign-in.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("secret", text(again, R.id.login_password));

		LoginActivity wrong = submitLogin("ann@example.com", "guess", false);
		waitForToast("密码错误");
		assertFalse(wrong.isFinishing());
		// No activity was asked for, so the wrong password left the user on the login screen.
		assertNull(Host.startNext());
	}

	@Test
	public void findPasswordTellsKnownAndUnknownMailsApart() throws Exception
	{
		// Signing bob in first gives the recovery lookup a mail the server knows.
		signIn("bob@example.com", "secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_findPsd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.find_input_email)).setText("nobody@example.com");
		dialog.findViewById(R.id.find_ok).performClick();
		// An unknown mail only shows a toast, and the dialog stays open for a second try.
		waitForToast("该邮箱未注册");

		((EditText) dialog.findViewById(R.id.find_input_email)).setText("bob@example.com");
		dialog.findViewById(R.id.find_ok).performClick();
		waitFor(() -> dialog.findViewById(R.id.find_text).getVisibility() == View.VISIBLE);
		// Exactly one mail went out, so the unknown address sent none.
		assertEquals(1, server.mails.size());
	}

	@Test
	public void homeShowsTheUserAndDropsPicturesTheServerLost() throws Exception
	{
		HomeActivity home = signIn("cat@example.com", "secret");
		// A new user with no backups shows the mail as the name, the not-backed-up text and the
		// default avatar.
		assertEquals("cat@example.com", text(home, R.id.home_name));
		assertEquals("未备份", text(home, R.id.home_sms_last_time));
		assertEquals(R.drawable.no_avatar, shadowOf(((ImageView) home.findViewById(R.id.home_avarta)).getDrawable()).getCreatedFromResId());

		File picture = folder.newFile("a.jpg");
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			out.write(new byte[] { 1, 2, 3 });
		}
		ImageUploadModel upload = new ImageUploadModel(home);
		// A one-element array lets the lambda set a flag, because a lambda can only capture
		// effectively final locals.
		final boolean[] uploaded = new boolean[1];
		upload.addResponseListener((url, jo, status) -> uploaded[0] = true);
		upload.imageUpload(picture.getPath(), null);
		waitFor(() -> uploaded[0]);
		// Listing the server's photos caches one PICTURE row for the uploaded file.
		new DownloadPhotoModel(home).getPhotoList();
		waitFor(() -> cachedPictures() == 1);
		// Deleting every stored picture under each user's picture folder on the server leaves the
		// cached row with no file behind it.
		for (File user : new File(folder.getRoot(), "server/files").listFiles())
		{
			for (File stored : new File(user, "picture").listFiles())
			{
				stored.delete();
			}
		}
		home.finish();
		// The next sign-in should drop the cached row, because the server no longer lists the
		// picture.
		signIn("cat@example.com", "secret");
		waitFor(() -> cachedPictures() == 0);
	}

	private static int cachedPictures()
	{
		return new Select().from(PICTURE.class).execute().size();
	}

	private static int iconOf(Activity activity, int id)
	{
		// Robolectric's shadow gives the resource id the ImageView's drawable was created from,
		// which tells the on and off switch icons apart.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void assertIcon(int icon, Activity activity, int id)
	{
		assertEquals(icon, iconOf(activity, id));
	}

	private static void setPasswords(Activity change, String old, String fresh)
	{
		((EditText) change.findViewById(R.id.change_oldPsd)).setText(old);
		((EditText) change.findViewById(R.id.change_newPsd)).setText(fresh);
		((EditText) change.findViewById(R.id.change_newPsd2)).setText(fresh);
		change.findViewById(R.id.change_changePsd).performClick();
	}

	@Test
	public void checkInOnceADay() throws Exception
	{
		HomeActivity home = signIn("dan@example.com", "secret");
		CheckInActivity checkIn = (CheckInActivity) tapAndOpen(home, R.id.home_clock);
		checkIn.findViewById(R.id.check_in_ok).performClick();
		waitFor(() -> text(checkIn, R.id.check_in_text).contains("之后可以再次签到"));
		checkIn.finish();
		// Delivering a cancelled result back to home lets home run its result handling and refresh
		// the clock views.
		shadowOf(home).receiveResult(checkIn.getIntent(), Activity.RESULT_CANCELED, null);
		waitFor(() -> home.findViewById(R.id.home_clock2).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.home_clock).getVisibility());
		home.findViewById(R.id.home_clock2).performClick();
		// String.valueOf turns a missing toast into the text null, so the check never throws while
		// polling.
		waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).endsWith("之后可以再次签到"));
	}

	@Test
	public void settingsShowFreeSpaceAndKeepTheSwitches() throws Exception
	{
		HomeActivity home = signIn("eve@example.com", "secret");
		SettingActivity setting = (SettingActivity) tapAndOpen(home, R.id.home_setting);
		waitFor(() -> "100%可用空间".equals(text(setting, R.id.setting_text)));

		setting.findViewById(R.id.setting_push_icon).performClick();
		// Right after the tap the push icon still shows on; it turns off only when the server's
		// reply arrives.
		assertIcon(R.drawable.setting_on_icon, setting, R.id.setting_push_icon);
		waitFor(() -> iconOf(setting, R.id.setting_push_icon) == R.drawable.setting_off_icon);
		String state = new String(java.nio.file.Files.readAllBytes(new File(folder.getRoot(), "server/state.json").toPath()), "UTF-8");
		// The server's saved state should hold push as disabled for the first user.
		assertEquals(0, new org.json.JSONObject(state).getJSONArray("users").getJSONObject(0).getInt("push_enabled"));
		setting.findViewById(R.id.setting_call_icon).performClick();
		// The call switch started off and turns on after the reply.
		waitFor(() -> iconOf(setting, R.id.setting_call_icon) == R.drawable.setting_on_icon);
		setting.findViewById(R.id.setting_3g_icon).performClick();
		// The 3G switch turns on at once, with no wait for a reply.
		assertIcon(R.drawable.setting_on_icon, setting, R.id.setting_3g_icon);

		// Reopening the screen with the same intent should show all three switches as they were
		// left.
		SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class, setting.getIntent()).setup().get();
		assertIcon(R.drawable.setting_off_icon, reopened, R.id.setting_push_icon);
		assertIcon(R.drawable.setting_on_icon, reopened, R.id.setting_call_icon);
		assertIcon(R.drawable.setting_on_icon, reopened, R.id.setting_3g_icon);

		// With the server down, each toggle should report a network error and leave its icon as it
		// was.
		server.stop();
		reopened.findViewById(R.id.setting_push_icon).performClick();
		waitForToast("网络错误，请检查网络连接");
		ShadowToast.reset();
		reopened.findViewById(R.id.setting_call_icon).performClick();
		waitForToast("网络错误，请检查网络连接");
		assertIcon(R.drawable.setting_off_icon, reopened, R.id.setting_push_icon);
		assertIcon(R.drawable.setting_on_icon, reopened, R.id.setting_call_icon);
	}

	@Test
	public void aboutAndSelfSettingsOpen() throws Exception
	{
		HomeActivity home = signIn("fay@example.com", "secret");
		SettingActivity setting = (SettingActivity) tapAndOpen(home, R.id.home_setting);
		AboutActivity geek = (AboutActivity) tapAndOpen(setting, R.id.setting_about_geekZoo);
		AboutActivity app = (AboutActivity) tapAndOpen(setting, R.id.setting_aboutApp);
		assertFalse(text(geek, R.id.about_text).equals(text(app, R.id.about_text)));
		assertTrue(text(app, R.id.about_text).contains(BackUpApp.getAppVersionName(app)));
		SelfSettingActivity self = (SelfSettingActivity) tapAndOpen(setting, R.id.setting_selfSetting);
		assertTrue(tapAndOpen(self, R.id.self_setting_info) instanceof ChangeInfoActivity);
		assertTrue(tapAndOpen(self, R.id.self_setting_password) instanceof ChangePasswordActivity);
	}

	@Test
	public void changedNicknameShowsOnHome() throws Exception
	{
		HomeActivity home = signIn("gus@example.com", "secret");
		SettingActivity setting = (SettingActivity) tapAndOpen(home, R.id.home_setting);
		ChangeInfoActivity info = Robolectric.buildActivity(ChangeInfoActivity.class).setup().get();
		((EditText) info.findViewById(R.id.change_nickName)).setText("Gus");
		info.findViewById(R.id.change_change).performClick();
		waitForToast("信息修改成功");
		assertTrue(info.isFinishing());
		setting.finish();
		// Ending settings and handing home its result is what lets home reload the nickname.
		shadowOf(home).receiveResult(setting.getIntent(), Activity.RESULT_CANCELED, null);
		waitFor(() -> "Gus".equals(text(home, R.id.home_name)));
	}

	@Test
	public void changedPasswordSendsBackToLoginAndOnlyTheNewOneSignsIn() throws Exception
	{
		signIn("hal@example.com", "secret");
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		setPasswords(change, "wrong", "fresh");
		waitForToast("旧密码错误");
		setPasswords(change, "secret", "fresh");
		waitForToast("密码修改成功，请重新登录");
		// After success the app asks for home, then the splash screen, then login, in this order.
		assertTrue(Host.startNext() instanceof HomeActivity);
		assertTrue(Host.startNext() instanceof com.braneza.backup.activity.SplashActivity);
		assertTrue(Host.startNext() instanceof LoginActivity);

		// The old password is now refused, and signIn only returns once the new one succeeds.
		submitLogin("hal@example.com", "secret", false);
		waitForToast("密码错误");
		signIn("hal@example.com", "fresh");
	}

	@Test
	public void quitReturnsToLogin() throws Exception
	{
		HomeActivity home = signIn("ivy@example.com", "secret");
		SettingActivity setting = (SettingActivity) tapAndOpen(home, R.id.home_setting);
		setting.findViewById(R.id.setting_quit).performClick();
		// Quitting first asks for the running home instance itself, which is finishing, and then
		// for splash and login.
		assertTrue(Host.startNext() == home);
		assertTrue(home.isFinishing());
		assertTrue(Host.startNext() instanceof com.braneza.backup.activity.SplashActivity);
		assertTrue(Host.startNext() instanceof LoginActivity);
	}
}
