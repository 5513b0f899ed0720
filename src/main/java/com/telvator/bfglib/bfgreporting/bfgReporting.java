/*
 * Maps each reporting call onto bfgKontagent.logCustomEvent, choosing the event name and which
 * argument carries the value.
 */
package com.telvator.bfglib.bfgreporting;

import java.util.Hashtable;

/**
 * The library's analytics: every event and data code goes out as a Kontagent custom event.
 */
public class bfgReporting
{
	private static bfgReporting z_sharedInstance = null;

	public synchronized static bfgReporting sharedInstance()
	{
		if(z_sharedInstance == null)
		{
			z_sharedInstance = new bfgReporting();
		}
		return z_sharedInstance;
	}

	public void logEvent(String name)
	{
		logEvent(name, null);
	}

	public void logEvent(String name, Hashtable<String, String> params)
	{
		// Widens the string table into an Object table by copying it; a null table stays null.
		Hashtable<String, Object> data = (params == null) ? null : new Hashtable<String, Object>(params);
		bfgKontagent.logCustomEvent(name, null, null, null, null, null, data);
	}

	public void logData(int code, String value)
	{
		// The event name is the code after a prefix, so code 12 becomes data_12, and the value
		// goes in the fourth argument.
		bfgKontagent.logCustomEvent("data_" + code, null, null, value, null, null, null);
	}

	public void logDataIncrement(int code)
	{
		bfgKontagent.logCustomEvent("data_" + code, 1, null, null, null, null, null);
	}

	public void sendSurveyData(boolean confused, boolean noReward, boolean techIssue, String comments)
	{
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("confused", confused);
		data.put("no_reward", noReward);
		data.put("tech_issue", techIssue);
		// comments must be non-null, since Hashtable rejects null values.
		data.put("comments", comments);
		bfgKontagent.logCustomEvent("survey", null, null, null, null, null, data);
	}
}
