/*
 * Keeps one process-wide table of library settings, keyed by the string constants below. The table
 * is seeded from stored preferences, topped up from bundled JSON defaults, and saved back whenever
 * the app pauses or stops. Callers go through static methods, and each one does nothing or returns
 * the supplied default until initialize has created the shared instance. Each set posts a change
 * notification carrying the key and the new value. The typed getters coerce stored strings and
 * numbers, and the JSON helpers convert between JSON text and nested Hashtable/Vector values in
 * both directions.
 */
package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class bfgSettings
{
	public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";
	public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";

	public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";
	public static final String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";
	public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT = "dashboard_timeout";
	public static final String BFGPROMODASHBOARD_SETTING_SKINNED = "dashboard_skinned";
	
	public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED";
	
	public static final String BFG_SETTING_RATING_ENABLED = "ratings_prompt";
	public static final String BFG_SETTING_RATING_USED = "rating_happened";
	public static final String BFG_SETTING_RATING_URL = "rating_url";
	public static final String BFG_SETTING_REVIEW_URL = "review_url";
	
	public static final String BFG_SETTING_WEEKLY_SPECIALS = "weekly_specials";
	public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";
	public static final String BFG_SETTING_STORE_KEY = "android_store_key";
	
	public static final String BFG_SETTING_AD_URL = "ad_url";
	public static final String BFG_SETTING_ICON_URL = "icon_url";

	public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta";
	public static final String BFG_SETTING_REPORTING_PRICE_OVERRIDE = "reporting_price_override";
	public static final String BFG_SETTING_REPORTING_SERVICE_DBG = "reporting_service";
	public static final String BFG_SETTING_PURCHASE_SERVICE_DBG = "purchase_service";
	public static final String BFG_SETTING_DEVICE_SERVICE_DBG = "device_service";
	public static final String BFG_SETTING_MOBILE_SERVICE_DBG = "mobile_service";
	public static final String BFG_SETTING_KOCHAVA = "kochava";
	public static final String BFG_SETTING_KOCHAVA_APP_ID = "app_id";
	public static final String BFG_SETTING_APPLE_APP_ID = "app_id";
	public static final String BFG_SETTING_GDN = "bfg_gdn";
	public static final String BFG_SETTING_GDN_TIMEOUT = "gdnt";
	public static final String BFG_SETTING_SERVER = "server_domain";
	public static final String BFG_SETTING_STARTUP_PACKAGE_VER = "package_version";
	public static final String BFG_SETTING_VMODE = "vmode";
	public static final String BFG_SETTING_APP_STORE = "app_store";
	public static final String BFG_SETTING_HASOFFERS = "hasoffers";

	public static final String BFG_SETTING_PLAYHAVEN = "playhaven";
	public static final String BFG_SETTING_PLAYHAVEN_TOKEN = "token";
	public static final String BFG_SETTING_PLAYHAVEN_SECRET = "secret";
	public static final String BFG_SETTING_PLAYHAVEN_PROJECT_NUMBER = "projectNumber";

	public static final String BFG_SETTING_KONTAGENT = "kontagent";

	public static final String BFG_SETTING_BFGUDID = "BFGUDID";
	public static final String BFG_SETTING_UID = "UID";
	public static final String BFG_SETTING_MID = "MID";
	public static final String BFG_SETTING_SESSION_ID = "session_id";
	public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";
	public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";
	
	public static final  String BFG_SETTING_NOTIFICATION_PROMPTS = "prompts";

	/**
	 * Preference file name used by both loadFromPrefs and saveToPrefs, so values written on one
	 * run are read back on the next only while both use this same name.
	 */
	private static final String BFGLIB_PREFERENCES = "bfglib_settings";
	/**
	 * Values are Strings, Numbers, Booleans, nested Hashtables or Vectors; a Hashtable rejects
	 * null values, which is why set removes the key instead of storing null.
	 */
	private Hashtable<String,Object> settings;

	private static final String TAG = "bfgSettings";
	private static bfgSettings sharedInstance = null;

	/**
	 * Only the first call has any effect. It creates the instance, fills it from stored
	 * preferences and subscribes it to pause and stop, so edits are saved without an explicit
	 * write. Load defaults after this call, since loadDefaultFile does nothing before the instance
	 * exists.
	 */
	public static void initialize()
	{
		if(sharedInstance == null)
		{
			sharedInstance = new bfgSettings();
			if(sharedInstance != null)
			{
				sharedInstance.settings = new Hashtable<String, Object>();
				sharedInstance.loadFromPrefs();
				// The observer is found by the method name given here, so renaming
				// notificationResignation would stop the save on pause and stop.
				NSNotificationCenter.defaultCenter().addObserver(sharedInstance, "notificationResignation", "bfg_app_pause", null);
				NSNotificationCenter.defaultCenter().addObserver(sharedInstance, "notificationResignation", "bfg_app_stop", null);
			}
		}
	}

	/**
	 * Only unregisters the notifications; the instance and its table stay in place, so get and set
	 * keep working afterwards.
	 */
	public static void destroy(){
		if (sharedInstance != null)
			NSNotificationCenter.defaultCenter().removeObserver(sharedInstance);
	}

	private static bfgSettings getSharedInstance()
	{
		return sharedInstance;
	}

	@SuppressWarnings("UnusedDeclaration")
	// Must be public for signature compatibility but should never be called externally
	public void notificationResignation(NSNotification aNotification)
	{
		// Pause and stop both lead to the same save of the whole table.
		write();
	}

	// loadDefaultFile will load defaults from a resource and merge them into the configuration
	public static void loadDefaultFile(String name)
	{
		bfgSettings s = getSharedInstance();
		if(s != null)
		{
			// Merges without overwriting: keys already present, such as ones read from
			// preferences, keep their values.
			s.loadDefaults(name);
		}
	}

	public static void write()
	{
		bfgSettings s = getSharedInstance();
		if(s != null) {
			s.saveToPrefs();
		}
	}

	public static void set(String key, Object value)
	{
		bfgSettings s = getSharedInstance();
		if(s != null)
		{
			// A null value deletes the key, so a later get returns null and the typed getters fall
			// back to their defaults.
			if(value != null)
				s.settings.put(key, value);
			else
				s.settings.remove(key);

			// The payload always has "key" but has "value" only when one was stored, so a missing
			// value marks a removal.
			Hashtable<String, Object> dictionary = new Hashtable<String, Object>();
			dictionary.put("key", key);
			if(value != null) {
				dictionary.put("value", value);
            }

			// fire notification
			NSNotification msg = NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, dictionary);
			if(NSNotificationCenter.defaultCenter() != null)
			{
				NSNotificationCenter.defaultCenter().postNotification(msg, 0);
			}
		}

	}

	public static Object get(String key)
	{
		Object result = null;

		bfgSettings s = getSharedInstance();
		if(s != null)
		{
			result = s.settings.get(key);
		}
		return result;
	}

	@SuppressWarnings("UnusedDeclaration")
	public static Object get(String key, Object withDefault)
	{
		Object result = null;

		bfgSettings s = getSharedInstance();
		if(s != null)
			result = s.settings.get(key);
        
		// Returns the default when the instance is missing and also when the key is absent or was
		// removed.
		return ((result!=null) ? result : withDefault);
	}

	// utility routine to return the value as an integer.
	// will cast non-ints for you.
	public static int getInteger(String key, int withDefault)
	{
		int iResult = withDefault;
		Object pResult = get(key);
		// Strings are parsed, so a stored "42" yields 42, while a non-numeric string throws
		// NumberFormatException to the caller instead of returning the default. Numbers are
		// narrowed with intValue, so a stored Long of 5000000000 truncates. Any other type, such
		// as a Boolean or Vector, returns the default.
		if(pResult instanceof String)
		{
			iResult = Integer.valueOf((String)pResult);
		}
		else if(pResult instanceof Number)
		{
			iResult = ((Number)pResult).intValue();
		}
		return iResult;
	}
	public static long getLong(String key, long withDefault)
	{
		long lResult = withDefault;
		Object pResult = get(key);
		if(pResult instanceof String)
		{
			// Same coercion as getInteger but with long range, so large millisecond values such as
			// the time-manager delta keep their full value; a non-numeric string throws.
			lResult = Long.valueOf((String)pResult);
		}
		else if(pResult instanceof Number)
		{
			lResult = ((Number)pResult).longValue();
		}
		return lResult;
	}
	// returns the string value -- converting from other objects as necessary
	public static String getString(String key, String withDefault)
	{
		String strResult = withDefault;
		Object pResult = get(key);
		if(pResult != null)
		{
			// Any stored object is converted with toString, so a Number 3 becomes "3" and a Vector
			// becomes its printed list form.
			strResult = pResult.toString();
		}
		return strResult;
	}
	public static boolean getBoolean(String key, boolean withDefault)
	{
		boolean retVal = withDefault;
		if (sharedInstance != null)
			retVal = bfgUtils.readBooleanFromDictionary(sharedInstance.settings,key,withDefault);
		return retVal;
	}
	public static double getDouble(String key, double withDefault)
	{
		double dResult = withDefault;
		Object pResult = get(key);
		if(pResult instanceof String)
		{
			// A non-numeric string throws NumberFormatException rather than returning the default.
			dResult = Double.valueOf((String)pResult);
		}
		else if(pResult instanceof Number)
		{
			dResult = ((Number)pResult).doubleValue();
		}
		return dResult;
	}

	@SuppressWarnings({"unchecked", "SameParameterValue"})    // Warnings not relevant, elements of vector are known 
	// getStringVector returns a vector of strings
	public static Vector<String> getStringVector(String key, Vector<String> withDefault)
	{
		Vector<String> result = withDefault;
		Object pResult = get(key);
		if(pResult instanceof Vector)
		{
			// Only the container type is checked, not the element type, so a Vector of Hashtables
			// is also returned under this type.
			result = (Vector<String>)pResult;
		}
		return result;
	}
	@SuppressWarnings({"unchecked", "SameParameterValue"})  // Warnings not relevant, elements of vector/hashtable are known                    
	// getDictionaryArray returns a vector of hashtables
	public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> withDefault)
	{
		Vector<Hashtable<String, Object>> result = withDefault;
		Object pResult = get(key);
		if(pResult instanceof Vector)
		{
			Vector vctObjects = (Vector)pResult;
			// The element type is judged from the first entry alone, and an empty Vector returns
			// the default rather than the stored empty list.
			if(vctObjects.size() > 0 && vctObjects.elementAt(0) instanceof Hashtable)
			{
				result = (Vector<Hashtable<String, Object>>)pResult;
			}
		}
		return result;
	}

	private void loadDefaults(String name)
	{
		// A missing or unparsable resource gives null and leaves the table untouched.
		Hashtable<String, Object> defaults = bfgUtils.getJSONObjectFromRes(name);
		if(defaults == null)
		{
			return;
		}
		if(settings == null)
		{
			// With no table yet, the defaults table itself becomes the settings, so later sets
			// write into it.
			settings = defaults;
		}
		else
		{
			Set<String> setKeys = defaults.keySet();
			Iterator<String> iterator = setKeys.iterator();

			while(iterator.hasNext())
			{
				String strKey = iterator.next();
				Object objValue = defaults.get(strKey);

				// Example: stored {"vmode":1} merged with defaults {"vmode":0,"ad_url":"x"} leaves
				// vmode at 1 and adds ad_url.
				if(settings.get(strKey) == null)
					settings.put(strKey, objValue);
			}
		}
	}

	private void loadFromPrefs()
	{
		Context context = bfgManager.getBaseContext();
		// Passes the current table to bfgUtils, and the table it returns becomes the settings.
		settings = bfgUtils.readFromPrefs(context,BFGLIB_PREFERENCES,settings);
	}

	private void saveToPrefs()
	{
		Context context = bfgManager.getBaseContext();
		bfgUtils.writeToPrefs(context,BFGLIB_PREFERENCES,settings);
	}

	@SuppressWarnings("unchecked")    // Warnings not terribly relevant in this case
	private static Hashtable<String, Object> parseJSONObject(JSONObject jsonRoot, Hashtable<String, Object> inTable)
	{
		// When inTable is given, parsed keys are added to it and overwrite entries with the same
		// name, so readFromJSON can merge into an existing table.
		Hashtable<String, Object> retVal = inTable;
		if(retVal == null)
			retVal = new Hashtable<String, Object>();

		try {
			Iterator<?> iterator = jsonRoot.keys();

			while(iterator.hasNext())
			{
				Object objValue = iterator.next();

				if(objValue instanceof String)
				{
					String strKey = (String)objValue;
					objValue = jsonRoot.get(strKey);
					if(objValue instanceof JSONArray)
					{
						// handle array specially
						JSONArray jsonArray = (JSONArray)objValue;
						int iCount = jsonArray.length();
						Vector<Object> arrayObjects = new Vector<Object>();
						if(iCount > 0)
						{
							// The first element decides how the whole array is read. Strings give
							// a Vector of Strings, with later elements converted by toString.
							// Objects give a Vector of Hashtables. Anything else leaves an empty
							// Vector, so [1,2] stores an empty Vector under its key.
							objValue = jsonArray.get(0);
							if(objValue instanceof String)
							{
								for(int i = 0; i < iCount; i++)
								{
									objValue = jsonArray.get(i).toString();
									arrayObjects.add(objValue);
								}
							}
							else if(objValue instanceof JSONObject)
							{
								for(int i = 0; i < iCount; i++)
								{
									objValue = jsonArray.get(i);
									objValue = parseJSONObject((JSONObject)objValue, null);
									arrayObjects.add(objValue);
								}
							}
						}
						retVal.put(strKey, arrayObjects);
					}
					else if(objValue instanceof JSONObject)
					{
						objValue = parseJSONObject((JSONObject)objValue, null);

						if(objValue != null && objValue instanceof Hashtable)
							retVal.put(strKey, objValue);
					}
					else
					{
						// Scalars keep the types org.json returns for them, such as Integer, Long,
						// Double, Boolean or String.
						retVal.put(strKey, objValue);
					}
				}
			}
		} catch (Exception e) {
            //Do nothing
		}

        // On any parse error the entries added so far stay, and the partly filled table is
        // returned.
        return retVal;
	}

	public static Hashtable<String, Object> readFromJSON(String strJson, Hashtable<String, Object> inTable)
	{
		Hashtable<String, Object> retVal = inTable;
		JSONObject jsonRoot = null;

		if(strJson != null) {
	        //noinspection CatchMayIgnoreException
	        try
	        {
	            // A JSON object's keys are merged into inTable; for null input inTable is returned
	            // unchanged.
	            jsonRoot = new JSONObject(strJson);
	            retVal = parseJSONObject(jsonRoot, retVal);
	        }
	        catch (Exception e)
	        {
	        }

	        // jsonRoot stays null only when the text is not an object, so the array attempt runs
	        // only in that case. Example: ["a","b"] ends up as a Vector of Strings under the key
	        // "unnamed-array".
	        if(jsonRoot == null)
	        {
	             // Parse again as a top-level array
		        //noinspection CatchMayIgnoreException
		        try {
					JSONArray jsonArray = new JSONArray(strJson);
					jsonRoot = new JSONObject();
					jsonRoot.put("unnamed-array", jsonArray);
					retVal = parseJSONObject(jsonRoot, retVal);
				}
				catch (Exception e) {
				}
		    }
        }

        return retVal;
	}

	@SuppressWarnings("unchecked")   // Warnings not relevant in this context
	private static JSONObject writeJSONObject(Hashtable<String, Object> table)
	{
		Object objValue;
		JSONObject jsonRoot = new JSONObject();
		//noinspection CatchMayIgnoreException
		try {
			// Mirrors parseJSONObject: nested Hashtables become objects, and Vectors become arrays
			// whose first element again chooses string or object handling. A non-empty Vector
			// whose first element is neither type is left out of the output.
			Set<String> keySet = table.keySet();
			Iterator<String> iterator = keySet.iterator();

			while(iterator.hasNext())
			{
				String strKey = iterator.next();
				objValue = table.get(strKey);

				if(objValue instanceof Hashtable)
				{
					objValue = writeJSONObject((Hashtable<String, Object>)objValue);
					jsonRoot.put(strKey, objValue);
				}
				else if(objValue instanceof Vector)
				{
					Vector arrayUnknown = (Vector)objValue;
					if(arrayUnknown.size() > 0)
					{
						objValue = arrayUnknown.elementAt(0);
						if(objValue instanceof String)
						{
							Vector<String> arrayStrings = (Vector<String>)arrayUnknown;
							JSONArray jsonArray = new JSONArray();
							for(int i = 0; i < arrayStrings.size(); i++)
							{
								objValue = arrayStrings.elementAt(i);
								jsonArray.put(objValue);
							}
							jsonRoot.put(strKey, jsonArray);
						}
						else if(objValue instanceof Hashtable)
						{
							Vector<Hashtable<String, Object>> arrayTables = (Vector<Hashtable<String, Object>>)arrayUnknown;
							JSONArray jsonArray = new JSONArray();
							for(int i = 0; i < arrayTables.size(); i++)
							{
								objValue = arrayTables.elementAt(i);
								objValue = writeJSONObject((Hashtable<String, Object>)objValue);
								jsonArray.put(objValue);
							}
							jsonRoot.put(strKey, jsonArray);
						}
					}
					else
					{
						// write an empty array
						JSONArray jsonArray = new JSONArray();
						// Empty Vectors are written as [], so the key survives a round trip
						// through readFromJSON.
						jsonRoot.put(strKey, jsonArray);
					}
				}
				else
					jsonRoot.put(strKey, objValue);
			}
		}
		catch(Exception e)
		{
		}
		return jsonRoot;
	}
	
	public static String writeToJSON(Hashtable<String, Object> table)
	{
		// Nested Hashtables and Vectors are converted first, so the result is plain JSON text that
		// readFromJSON can read back into the same shape.
		JSONObject jsonRoot = writeJSONObject(table);
		return jsonRoot.toString();
	}
}
