/*
 * Gathers static helpers that reach Android through the base context stored by bfgManager, so they
 * need initializeWithActivity to have run. bfgUDID creates a per-install identifier and stores it
 * in bfgSettings. standardizePostPayload adds that identifier and device details to a JSON
 * payload. isDateEnabled checks a UTC window against bfgTimeManager's adjusted time. The resource,
 * preference and stream helpers read and write settings-style JSON through bfgSettings.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers of the library: identifiers, resources, preferences and date windows.
 */
public class bfgUtils
{
	public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";
	private static final String PREFS_JSON_KEY = "json";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String getAppIdentifier()
	{
		// Crypto hashes this value for its key, so it ties the game's encrypted files to the
		// package.
		return bfgManager.getBaseContext().getPackageName();
	}

	/**
	 * Created on first use as the SHA-1 of a random UUID and kept in settings. Null while the
	 * settings are not initialized.
	 */
	public static String bfgUDID()
	{
		String udid = bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, null);
		if(udid == null)
		{
			// Reading the value back after set means that a settings store which kept nothing
			// yields null, and only a stored id is announced.
			bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, sha1(UUID.randomUUID().toString()));
			udid = bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, null);
			if(udid != null)
			{
				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, udid), 0);
			}
		}
		return udid;
	}

	private static String sha1(String text)
	{
		try {
			StringBuilder hex = new StringBuilder();
			for(byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")))
			{
				// Each byte is formatted unsigned as two hex digits, so -1 gives ff and 10 gives
				// 0a, and the 20-byte digest gives 40 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			// Java platforms are required to provide SHA-1 and UTF-8, so this is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}

	public static String standardizePostPayload(boolean withDeviceInfo, Hashtable<String, Object> extra)
	{
		Hashtable<String, Object> payload = new Hashtable<String, Object>();
		if(extra != null)
		{
			// Extra entries go in first, so a device field with the same key overwrites them.
			payload.putAll(extra);
		}
		if(withDeviceInfo)
		{
			Context context = bfgManager.getBaseContext();
			String udid = bfgUDID();
			if(udid != null)
			{
				payload.put("bfgudid", udid);
			}
			payload.put("app_id", getAppIdentifier());
			try {
				payload.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				payload.put("app_version", "");
			}
			payload.put("platform", "android");
			payload.put("os_version", Build.VERSION.RELEASE);
			payload.put("device_model", Build.MODEL);
			payload.put("locale", Locale.getDefault().toString());
		}
		return bfgSettings.writeToJSON(payload);
	}

	/**
	 * True when the server-aligned now lies between the bounds, written in UTC. A null or
	 * unreadable bound is open.
	 */
	public static boolean isDateEnabled(String begin, String end)
	{
		Date now = bfgTimeManager.sharedInstance().adjustedDate();
		Date beginDate = parseDate(begin);
		Date endDate = parseDate(end);
		// Both bounds are inclusive: a now equal to begin or to end still counts as enabled.
		return (beginDate == null || !now.before(beginDate)) && (endDate == null || !now.after(endDate));
	}

	private static Date parseDate(String text)
	{
		if(text == null)
		{
			return null;
		}
		// SimpleDateFormat keeps parse state in the instance, so one per call avoids sharing it
		// between threads; a bound without the seconds part throws ParseException and so becomes
		// open.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static int getResourceId(Context context, String type, String name)
	{
		// getIdentifier returns 0 when no such resource exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String getStringFromRes(String name)
	{
		Context context = bfgManager.getBaseContext();
		// A missing name passes id 0, and getString then throws Resources.NotFoundException.
		return context.getString(getResourceId(context, "string", name));
	}

	public static String getAppDisplayName()
	{
		Context context = bfgManager.getBaseContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Returned as "#RRGGBB", for use as an HTML font colour.
	 */
	public static String getColorFromRes(String name)
	{
		Context context = bfgManager.getBaseContext();
		int color = context.getResources().getColor(getResourceId(context, "color", name));
		// The mask drops the alpha byte, so 0xFF336699 becomes #336699.
		return String.format("#%06X", color & 0xFFFFFF);
	}

	public static boolean readBooleanFromDictionary(Hashtable<String, Object> table, String key, boolean withDefault)
	{
		// table must be non-null; a String is true only as true in any case or as 1, so yes gives
		// false rather than withDefault, and any Number other than zero, 0.5 included, is true.
		Object value = table.get(key);
		if(value instanceof Boolean)
		{
			return (Boolean) value;
		}
		if(value instanceof Number)
		{
			return ((Number) value).doubleValue() != 0;
		}
		if(value instanceof String)
		{
			return ((String) value).equalsIgnoreCase("true") || value.equals("1");
		}
		return withDefault;
	}

	/**
	 * Parses res/raw/name with bfgSettings.readFromJSON; null when there is no such resource.
	 */
	public static Hashtable<String, Object> getJSONObjectFromRes(String name)
	{
		Context context = bfgManager.getBaseContext();
		int id = getResourceId(context, "raw", name);
		if(id == 0)
		{
			return null;
		}
		try {
			return bfgSettings.readFromJSON(new String(readAll(context.getResources().openRawResource(id)), "UTF-8"), null);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Everything the stream holds, which is then closed; empty for a null stream.
	 */
	public static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if(in != null)
		{
			byte[] buffer = new byte[4096];
			int count;
			// Reads in 4096-byte chunks until read reports no more bytes.
			while((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
			in.close();
		}
		return out.toByteArray();
	}

	public static Hashtable<String, Object> readFromPrefs(Context context, String prefsName, Hashtable<String, Object> table)
	{
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// The whole table lives as one JSON string under the key json in the named preferences
		// file.
		return bfgSettings.readFromJSON(prefs.getString(PREFS_JSON_KEY, null), table);
	}

	public static void writeToPrefs(Context context, String prefsName, Hashtable<String, Object> table)
	{
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// commit writes synchronously and blocks until the preferences file is saved.
		prefs.edit().putString(PREFS_JSON_KEY, bfgSettings.writeToJSON(table)).commit();
	}
}
