/*
 * Stand-in for Kontagent's analytics SDK, which cannot be had here. It is not the service: its
 * sessions keep whether they are started and log each call, with their API key, under the tag
 * "Kontagent".
 */
package com.kontagent;

import android.content.Context;
import android.util.Log;

import com.kontagent.session.ISession;

import java.util.Map;

public class Kontagent
{
	private static final String TAG = "Kontagent";

	public static ISession createSession(Context context, String apiKey, String senderId, String mode, String testMode)
	{
		return new Session(apiKey);
	}

	private static class Session implements ISession
	{
		private final String apiKey;
		private boolean started = false;

		Session(String apiKey)
		{
			this.apiKey = apiKey;
		}

		public boolean isStarted()
		{
			return started;
		}

		public boolean start()
		{
			started = true;
			Log.i(TAG, apiKey + " start");
			return true;
		}

		public void stop()
		{
			started = false;
			Log.i(TAG, apiKey + " stop");
		}

		public void setCustomId(String customId)
		{
			Log.i(TAG, apiKey + " setCustomId " + customId);
		}

		public void sendDeviceInformation(Map<String, String> params)
		{
			Log.i(TAG, apiKey + " sendDeviceInformation " + params);
		}

		public void revenueTracking(int value, Map<String, String> params)
		{
			Log.i(TAG, apiKey + " revenueTracking " + value + " " + params);
		}

		public void customEvent(String name, Map<String, String> params)
		{
			Log.i(TAG, apiKey + " customEvent " + name + " " + params);
		}
	}
}
