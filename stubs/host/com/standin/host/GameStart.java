/*
 * The host's part of starting the game: Robolectric stands in for the Android device. It opens
 * SplashActivity as the launcher would, then the activities that it and MainActivity start, with
 * the orientation that the manifest declares, and runs the main looper until the branding screen
 * has completed.
 */
package com.standin.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelrorix.engine.android.MainActivity;
import com.pelrorix.engine.android.SplashActivity;
import com.telvator.bfglib.bfgBrandingViewController;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameStart
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(GameStart.class);
		for(Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		// Robolectric's main thread is not a daemon.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Opens the launcher, then the game that it starts, with the store's first answers in.
	 */
	public static ActivityController<MainActivity> launch()
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity());
		try {
			// A device requests the orientation that the manifest declares before onCreate; Robolectric does not.
			game.get().setRequestedOrientation(splash.getPackageManager().getActivityInfo(new ComponentName(splash, MainActivity.class), 0).screenOrientation);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		game.setup();
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	@Test
	public void start() throws InterruptedException
	{
		ShadowLog.stream = System.out;
		Intent branding = shadowOf(launch().get()).getNextStartedActivity();
		Robolectric.buildActivity(bfgBrandingViewController.class, branding).setup();
		for(int waited = 0; waited < 10000 && !EngineStandIn.calls.contains("nativeInitApp()"); waited += 50)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue("the engine was not started", EngineStandIn.calls.contains("nativeInitApp()"));
	}
}
