package com.telvator.bfglib;

import android.support.v4.app.FragmentActivity;

/**
 * The library's base activity. It tells the library's parts when the app resumes, pauses and
 * stops.
 */
public class bfgActivity extends FragmentActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		// Posted at once on the UI thread with the activity as object, so observers can filter by
		// activity; a null object receives every activity's events.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_resume", this), 0);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_pause", this), 0);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_stop", this), 0);
	}
}
