package com.pelrorix.engine.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: shows the splash, then opens the game.
 */
public class SplashActivity extends Activity
{
	public static boolean SplashStarted = false;

	// Creating the splash creates the game's VersionHelper, which MainActivity reads.
	public SplashActivity()
	{
		// Only the constructor's effect is wanted; the object itself is not kept.
		new GoogleVersion();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before MainActivity starts, so the game can tell that the splash ran.
		SplashStarted = true;
		VersionHelper.sharedInstance().setBackgroundImage(this);
		startActivity(new Intent(this, MainActivity.class));
		// Finishing takes the splash off the back stack, so Back from the game does not return to
		// it.
		finish();
	}
}
