/*
 * Answers whether a network is connected and of which kind. As a broadcast receiver for
 * connectivity changes, it also passes each change on as a notification. The shared instance
 * registers itself with the base context on first use, so bfgManager.initializeWithActivity must
 * have run before then.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the connection state and posts kBFGReachabilityChangedNotification whenever it changes.
 */
public class bfgReachability extends BroadcastReceiver
{
	public static final String kBFGReachabilityChangedNotification = "kBFGReachabilityChangedNotification";
	public static final int NOT_REACHABLE = 0;
	public static final int REACHABLE_VIA_WIFI = 1;
	public static final int REACHABLE_VIA_WWAN = 2;

	private static bfgReachability z_sharedInstance = null;

	public synchronized static bfgReachability reachabilityForInternetConnection()
	{
		if(z_sharedInstance == null)
		{
			z_sharedInstance = new bfgReachability();
			bfgManager.getBaseContext().registerReceiver(z_sharedInstance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		return z_sharedInstance;
	}

	public int currentReachabilityStatus()
	{
		ConnectivityManager manager = (ConnectivityManager) bfgManager.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as unreachable.
		if(network == null || !network.isConnected())
		{
			return NOT_REACHABLE;
		}
		// Any connected type other than Wi-Fi, mobile included, is reported as WWAN.
		return (network.getType() == ConnectivityManager.TYPE_WIFI) ? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The notification carries no status, so observers call currentReachabilityStatus to read
		// it.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(kBFGReachabilityChangedNotification, null), 0);
	}
}
