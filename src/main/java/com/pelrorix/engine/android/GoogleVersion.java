package com.pelrorix.engine.android;

/**
 * The game's version for the Google store. It is not a full version, so the unlock purchase
 * decides what is unlocked.
 */
public class GoogleVersion extends VersionHelper
{
	public GoogleVersion()
	{
		GameVersion = VERSION_GOOGLE;
		IsFull = false;
		// The layout that serves as the splash background.
		BackgroundSplashImage = R.layout.splash;
	}
}
