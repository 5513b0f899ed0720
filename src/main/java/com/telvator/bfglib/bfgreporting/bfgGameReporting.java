/*
 * Holds one lazily created instance whose method logs a fixed game event through bfgReporting,
 * with no parameters attached.
 */
package com.telvator.bfglib.bfgreporting;

/**
 * Reporting of the game's own events.
 */
public class bfgGameReporting
{
	private static bfgGameReporting z_sharedInstance = null;

	public synchronized static bfgGameReporting sharedInstance()
	{
		if(z_sharedInstance == null)
		{
			z_sharedInstance = new bfgGameReporting();
		}
		return z_sharedInstance;
	}

	public void logRateMainMenuCanceled()
	{
		bfgReporting.sharedInstance().logEvent("rate_mainmenu_canceled");
	}
}
