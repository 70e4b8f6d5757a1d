/*
 * The receiver is registered in onCreate and unregistered in onDestroy, so the watch lasts exactly
 * as long as the started service. onBind returns null, so the service can only be started, not
 * bound. On each connectivity broadcast it reads the active network from the service's own
 * ConnectivityManager.
 */
package com.BeeFramework.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.view.Gravity;

import com.BeeFramework.view.ToastView;

/**
 * Started by the home screen: while it runs it watches the connection and tells the user when it
 * is lost.
 */
public class NetworkStateService extends Service
{
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			// A null active network means no connection at all, and the same toast also covers a
			// network that is present but not connected.
			if (info == null || !info.isConnected())
			{
				ToastView toast = new ToastView(getApplicationContext(), "网络连接已断开");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
