/*
 * Turns the game's session lifecycle and its purchases into named bfgReporting events through one
 * lazily created shared instance. initialize, start, stop and shutdown each log a fixed event
 * name, while shutdown and reportPurchase also attach string parameters.
 */
package com.pelrorix.engine.android;

import android.content.Context;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.util.Hashtable;

/**
 * The game's session reporting, sent through bfgReporting.
 */
public class PelrorixReporting
{
	private static PelrorixReporting z_sharedInstance = null;

	/**
	 * Synchronized so that two threads asking at the same moment still get a single instance.
	 */
	public synchronized static PelrorixReporting sharedInstance()
	{
		if(z_sharedInstance == null)
		{
			z_sharedInstance = new PelrorixReporting();
		}
		return z_sharedInstance;
	}

	public void initialize(Context context)
	{
		bfgReporting.sharedInstance().logEvent("session_start");
	}

	public void start()
	{
		bfgReporting.sharedInstance().logEvent("session_resume");
	}

	public void stop()
	{
		bfgReporting.sharedInstance().logEvent("session_pause");
	}

	/**
	 * The session's end carries the end event that bfgManager kept, such as "rate", when there is one.
	 */
	public void shutdown()
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		String endEvent = bfgManager.sharedInstance().getSessionEndEvent();
		// The null check is needed because Hashtable rejects null values with a
		// NullPointerException.
		if(endEvent != null)
		{
			params.put("end_event", endEvent);
		}
		bfgReporting.sharedInstance().logEvent("session_end", params);
	}

	public void reportPurchase()
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		// For the same reason all three values must be non-null, or a put throws before anything
		// is logged.
		params.put("product_id", MainActivity._Instance.getProductID());
		params.put("price", MainActivity._ProductPrice);
		params.put("currency", MainActivity._ProductCurrency);
		bfgReporting.sharedInstance().logEvent("purchase", params);
	}
}
