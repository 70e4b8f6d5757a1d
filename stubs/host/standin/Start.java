package standin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;

import com.braneza.backup.activity.SplashActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: the stand-in server on the port of the app's server setting,
 * the stand-in contacts, call-log, SMS and media stores (holding one call and one message), then
 * SplashActivity under Robolectric, then each activity the app asks for; prints the screen it
 * reaches. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/** One call and one message in the phone's stores, for a user of the app to back up. */
	private static void fill()
	{
		ContentResolver resolver = Host.app().getContentResolver();
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "10086");
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		call.put(CallLog.Calls.DURATION, 60);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		resolver.insert(CallLog.Calls.CONTENT_URI, call);
		ContentValues sms = new ContentValues();
		sms.put("address", "10086");
		sms.put("date", System.currentTimeMillis());
		sms.put("type", 1);
		sms.put("body", "您好");
		resolver.insert(Uri.parse("content://sms"), sms);
	}

	@Test
	public void start() throws Exception
	{
		File data = Files.createTempDirectory("backup-server").toFile();
		BackupServer server = BackupServer.start(Host.serverPort(), data);
		try
		{
			Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
			Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
			Robolectric.setupContentProvider(SmsProvider.class, "sms");
			Robolectric.setupContentProvider(MediaProvider.class, "media");
			fill();
			Activity shown = Robolectric.buildActivity(SplashActivity.class).setup().get();
			for (Activity next = Host.startNext(); next != null; next = Host.startNext())
			{
				shown = next;
			}
			System.out.println(Host.screen(shown));
		}
		finally
		{
			server.stop();
		}
	}
}
