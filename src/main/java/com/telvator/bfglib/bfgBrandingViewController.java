/*
 * Shows a full-screen text view as the publisher screen and registers itself with bfgManager while
 * it is open. After two seconds it posts BFGBRANDING_NOTIFICATION_COMPLETED with no object and
 * closes itself.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The publisher's branding screen, shown once at start as a plain placeholder. After a short
 * moment it announces that the branding is complete and closes.
 */
public class bfgBrandingViewController extends Activity
{
	public static final String BFGBRANDING_NOTIFICATION_COMPLETED = "BFGBRANDING_NOTIFICATION_COMPLETED";
	private static final long BRANDING_DURATION_MILLISECONDS = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView branding = new TextView(this);
		branding.setText("Telvator");
		branding.setTextSize(40);
		branding.setTextColor(Color.WHITE);
		branding.setBackgroundColor(Color.rgb(0, 51, 102));
		branding.setGravity(Gravity.CENTER);
		setContentView(branding);
		bfgManager.activityCreated(this);

		// The delayed runnable runs on the main thread, and the post uses delay 0, so observers
		// run synchronously there before finish is called.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGBRANDING_NOTIFICATION_COMPLETED, null), 0);
				finish();
			}
		}, BRANDING_DURATION_MILLISECONDS);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removing the activity keeps bfgManager.getTopMostViewController from returning a
		// finished screen.
		bfgManager.activityFinished(this);
	}
}
