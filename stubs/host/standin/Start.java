package standin;

import android.app.Activity;

import com.braneza.backup.activity.SplashActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: the stand-in server on the port of the app's server setting,
 * then SplashActivity under Robolectric, then each activity the app asks for; prints the screen it
 * reaches. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		File data = Files.createTempDirectory("backup-server").toFile();
		BackupServer server = BackupServer.start(Host.serverPort(), data);
		try
		{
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
