package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braneza.backup.R;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/**
 * A stand-in for the phone that hosts the app, on top of Robolectric: it does the host's part and
 * no more, starting the activity the app asks for, and reads the screen a user would see.
 */
public class Host
{
	/** The port of the app's server setting, R.string.server_url. */
	public static int serverPort()
	{
		String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1).replaceAll("/.*", ""));
	}

	/** Runs what is queued on the main looper, waiting up to ten seconds for the condition. */
	public static boolean idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
			{
				return true;
			}
			Thread.sleep(20);
		}
		while (System.currentTimeMillis() < end);
		return false;
	}

	private static Application app;
	private static Map<String, ActivityController<? extends Activity>> running = new HashMap<String, ActivityController<? extends Activity>>();

	/**
	 * Starts the activity the app asked for first among those not yet started, or returns null
	 * when there is none. An intent with FLAG_ACTIVITY_CLEAR_TOP for an activity that is still
	 * open goes to that activity's onNewIntent.
	 */
	public static Activity startNext() throws ClassNotFoundException
	{
		if (app != RuntimeEnvironment.getApplication())
		{
			app = RuntimeEnvironment.getApplication();
			running.clear();
		}
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
		{
			return null;
		}
		String name = intent.getComponent().getClassName();
		ActivityController<? extends Activity> open = running.get(name);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && open != null && !open.get().isFinishing())
		{
			open.newIntent(intent);
			return open.get();
		}
		open = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
		running.put(name, open);
		return open.get();
	}

	/** Starts the service the app asked for first among those not yet started. */
	public static Service startNextService() throws ClassNotFoundException
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : info.serviceInfo.name;
		return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1).get();
	}

	/** The texts a user sees on the activity's screen, one a line. */
	public static String screen(Activity activity)
	{
		StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]\n");
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView)
		{
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : (text.getHint() == null ? "" : "(" + text.getHint() + ")");
			if (shown.length() > 0)
			{
				out.append(shown).append('\n');
			}
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				texts(group.getChildAt(i), out);
			}
		}
	}

	public static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}
}
