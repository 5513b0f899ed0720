package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telvator.bfglib.bfgreporting.bfgKochava;
import com.telvator.bfglib.bfgreporting.bfgKontagent;

import java.util.Vector;

/**
 * Starts the library's parts for the game's activity and keeps track of the open activities.
 */
public class bfgManager
{
	public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
	private static final String BFG_DEFAULT_SETTINGS_FILE = "bfg_default_settings";

	private static bfgManager z_sharedInstance = null;
	private static boolean z_initialized = false;
	private static boolean z_brandingShown = false;
	private static Activity z_parentActivity = null;
	private static Context z_baseContext = null;

	private final Vector<Activity> openActivities = new Vector<Activity>();
	private String sessionEndEvent = null;

	public synchronized static bfgManager sharedInstance()
	{
		if(z_sharedInstance == null)
		{
			z_sharedInstance = new bfgManager();
		}
		return z_sharedInstance;
	}

	/**
	 * The first call in the process loads the settings, merges the defaults file, starts the
	 * library's parts and then announces that the startup settings are in place, and again on
	 * each resume.
	 */
	public static void initializeWithActivity(Activity activity, Bundle savedInstanceState)
	{
		// Updated on every call, so the parent and base context follow the latest activity, while
		// the setup below runs only once per process.
		z_parentActivity = activity;
		z_baseContext = activity.getApplicationContext();
		if(!z_initialized)
		{
			z_initialized = true;
			// The settings and their defaults come first so they are in place before the parts
			// below start.
			bfgSettings.initialize();
			bfgSettings.loadDefaultFile(BFG_DEFAULT_SETTINGS_FILE);
			bfgRating.initialize();
			bfgTimeManager.initialize();
			bfgKochava.initialize();
			bfgKontagent.initialize();
			// Delivered at once, so only observers already registered receive this first
			// announcement.
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null), 0);
			// With a null object, a resume of any bfgActivity makes the announcement repeat.
			NSNotificationCenter.defaultCenter().addObserver(sharedInstance(), "notification_app_resumed", "bfg_app_resume", null);
		}
	}

	/**
	 * The startup settings are announced again each time the app comes back, so that the parts
	 * stopped on pause start again.
	 */
	public void notification_app_resumed(NSNotification notification)
	{
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED, null), 0);
	}

	public static Context getBaseContext()
	{
		return z_baseContext;
	}

	public static Activity getParentViewController()
	{
		return z_parentActivity;
	}

	/**
	 * The first activity of the process also opens the branding screen.
	 */
	public static void activityCreated(Activity activity)
	{
		// Vector synchronizes each call, so activities can be added and removed from different
		// threads.
		sharedInstance().openActivities.add(activity);
		if(!z_brandingShown)
		{
			z_brandingShown = true;
			// z_brandingShown is static, so the branding screen opens at most once per process.
			activity.startActivity(new Intent(activity, bfgBrandingViewController.class));
		}
	}

	public static void activityFinished(Activity activity)
	{
		sharedInstance().openActivities.remove(activity);
	}

	public Activity getTopMostViewController()
	{
		// The most recently created activity not yet finished; null when none is open.
		return openActivities.isEmpty() ? null : openActivities.lastElement();
	}

	public boolean checkForInternetConnection(boolean showAlert)
	{
		// Needs initializeWithActivity to have run, since reachability reads the base context.
		if(bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != bfgReachability.NOT_REACHABLE)
		{
			return true;
		}
		Activity activity = getTopMostViewController();
		// When no activity is open, no alert is shown and false is still returned.
		if(showAlert && activity != null)
		{
			new AlertDialog.Builder(activity)
					.setMessage("No internet connection.")
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
		return false;
	}

	public void setSessionEndEvent(String event)
	{
		sessionEndEvent = event;
	}

	public String getSessionEndEvent()
	{
		return sessionEndEvent;
	}

	public void navigateToURL(String url)
	{
		Activity activity = getTopMostViewController();
		if(activity == null)
		{
			// Falls back to the parent activity, which is null before initializeWithActivity has
			// run.
			activity = z_parentActivity;
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
