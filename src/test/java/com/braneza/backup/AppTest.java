package com.braneza.backup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.braneza.backup.activity.HomeActivity;
import com.braneza.backup.activity.LoginActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackupServer;
import standin.Host;

/**
 * Each test runs the app against a fresh stand-in server on the port of the app's server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected BackupServer server;

	@Before
	public void startServer() throws Exception
	{
		server = BackupServer.start(Host.serverPort(), folder.newFolder("server"));
		// AQuery keeps an exception thrown while the app handles a reply from reaching the looper;
		// here it fails the test, as the screen would have crashed.
		AQUtility.setExceptionHandler((thread, e) -> {
			throw new AssertionError("crashed on a reply", e);
		});
	}

	@After
	public void stopServer()
	{
		AQUtility.setExceptionHandler(null);
		server.stop();
	}

	protected static void waitFor(Callable<Boolean> done) throws Exception
	{
		assertTrue("timed out", Host.idleUntil(done));
	}

	protected static void waitForToast(final String text) throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the view and starts the activity the app asks for. */
	protected static Activity tapAndOpen(Activity activity, int id) throws Exception
	{
		activity.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return Host.startNext();
	}

	/** Fills the login form and taps sign-in. */
	protected static LoginActivity submitLogin(String mail, String password, boolean remember)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_name)).setText(mail);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		((CheckBox) login.findViewById(R.id.login_check)).setChecked(remember);
		login.findViewById(R.id.login_login).performClick();
		return login;
	}

	/** Signs in and returns the home screen once it shows the user's information. */
	protected static HomeActivity signIn(String mail, String password) throws Exception
	{
		final LoginActivity login = submitLogin(mail, password, false);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return login.isFinishing();
			}
		});
		final HomeActivity home = (HomeActivity) Host.startNext();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return text(home, R.id.home_name).length() > 0;
			}
		});
		return home;
	}
}
