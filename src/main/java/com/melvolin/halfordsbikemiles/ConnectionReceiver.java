/*
 * Forwards a connectivity change only when an active network reports itself connected, by sending
 * MainActivity.ACTION_CONNECTED. A disconnection, or a change that leaves no active network, sends
 * nothing.
 */
package com.melvolin.halfordsbikemiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Turns Android's connectivity change into MainActivity's ACTION_CONNECTED broadcast once a
 * network is connected, so that unlogged journeys are retried.
 */
public class ConnectionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is up, so the null test has to come
		// before isConnected.
		if (activeNetwork != null && activeNetwork.isConnected())
		{
			context.sendBroadcast(new Intent(MainActivity.ACTION_CONNECTED));
		}
	}
}
