/*
 * Before any screen runs, start-up initialises ActiveAndroid and points ApiInterface.FILEPATH at a
 * BackUp/cache folder under the app's private files directory. Two static helpers read the
 * device's ANDROID_ID and the package's version name.
 */
package com.braneza.backup;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.braneza.backup.model.ApiInterface;
import com.external.activeandroid.ActiveAndroid;

public class BackUpApp extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		ActiveAndroid.initialize(this);
		ApiInterface.FILEPATH = getFilesDir() + "/BackUp/cache/";
	}

	/**
	 * The id the server knows this phone by.
	 */
	public static String getDeviceId(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppVersionName(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An unknown package name gives an empty version string instead of an exception.
			return "";
		}
	}
}
