/*
 * Stand-in for Kochava's ad-attribution tracker, whose SDK cannot be had here. It is not the
 * service: it logs each call, with the tracker's app id, under the tag "Kochava".
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Feature
{
	private static final String TAG = "Kochava";
	private final String appId;

	public Feature(Context context, String appId)
	{
		this.appId = appId;
		Log.i(TAG, appId + " tracker");
	}

	public void event(String name, String data)
	{
		Log.i(TAG, appId + " event " + name + " " + data);
	}

	public void linkIdentity(Map<String, String> identities)
	{
		Log.i(TAG, appId + " linkIdentity " + identities);
	}
}
