package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.kontagent.Kontagent;
import com.kontagent.session.ISession;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Singleton driving one Kontagent session per configured API key, up to two. Sessions are started
 * on settings updates, stopped on app pause, and receive revenue and custom events.
 */
public class bfgKontagent
{
	private static final String TAG = "bfgKontagent";
	
	//Kontagent setting keys
	private static final String KT_SETTING_APP = "app_version";

	private static final String KT_SETTING_API_KEY1 = "api_key1";
	private static final String KT_SETTING_API_KEY2 = "api_key2";
	/**
	 * This order sets the session order. A key absent from settings yields no session.
	 */
	private static final String[] KT_API_KEY_LIST = { KT_SETTING_API_KEY1, KT_SETTING_API_KEY2 };
	private static final int KT_MAX_DATA_JSON = 2000;
	private static final int KT_MAX_LEVEL_VALUE = 255;
	private static final int KT_MAX_STRING = 32;    //details1, details2 etc
	private static final int KT_MIN_LEVEL_VALUE = 0;
	
	private static bfgKontagent z_sharedInstance = null;	

	// Instance members
	private Vector<ISession> mKTSessions;
	
	private String currBFGUDID;



	//
	// [START] init, setup and destruction
	//
	
 	/**
	 * If the shared instance of this class is destroyed, then it will be recreated.
	 * @return The shared instance of this class.
	 */
	public static bfgKontagent sharedInstance()
	{
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgKontagent();
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_pause_app", "bfg_app_pause", null);
		}
		return z_sharedInstance;
	}	
	
	public static void initialize()
	{
		sharedInstance();
	}
	
    /**
     * Unregisters the shared instance, stops its sessions and releases it.
     */
    public static void destroy()
    {
       	if (z_sharedInstance != null)
       	{		
    		NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance); 
    		if (z_sharedInstance.mKTSessions != null)
    		{
    			for (ISession session : z_sharedInstance.mKTSessions)
    			{
    				session.stop();
    			}
    			z_sharedInstance.mKTSessions = null;
    		}
    		z_sharedInstance = null;
       	}       	    	
    }   

	/**
	 * Static helper wrapper around instance method called _logCustomEvent. 
	 * 
	 * @param name is a required param - name of the custom event
	 * @param value is an optional param - this is generally used where there is quantity associated with the event, e.g., 200 pearls. 
	 * @param level is an optional param - this is generally used to group custom events by certain levels, e.g., minimum level to get high score, in experience level 
	 * @param details1, details2, details3 are optional params (type: String) - some notable details of the custom event. Each detail's default value is null.  
	 * @param data is an optional param (type: Hashtable) - contains information regarding the custom event in a key-value mapping, e.g., {‘power_up’: ‘fire’} 
	 * 
	 * Min level param can be 0 to 255, but anything outside of this range will default level to 0. Detail length of each detail param shouldn't exceed 32 characters.
	 * Longer details are truncated to 32 characters.
	 */
	public static void logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String,Object> data) {
		// Custom events are dropped silently until initialize has created the instance.
		if (z_sharedInstance != null)
			z_sharedInstance._logCustomEvent(name, value, level, details1, details2, details3, data);
	}	
	
	public static Object getKTSetting(String key, Object defaultValue){
		Hashtable<String,Object> ktSettings = (Hashtable)bfgSettings.get("kontagent");
		Object retValue = defaultValue;
		if ((ktSettings != null) && (ktSettings.get(key) != null))
			retValue = ktSettings.get(key);
		return retValue;		
	}
		
    
	//
	// [START] action methods
	//	
	private void setup()
	{
    	if (!isEnabled()) return;
		String bfgudid = bfgUtils.bfgUDID();
		// Without a BFGUDID no session is created or started, and currBFGUDID keeps its previous
		// value.
		if (bfgudid != null){
			currBFGUDID = bfgudid;
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("data", bfgUtils.standardizePostPayload(true, null));
			params.put("v_maj", (String)getKTSetting(KT_SETTING_APP, "Default"));  
			
			// Sessions are built only once. API key changes in settings are not picked up while
			// the list exists.
			if (mKTSessions == null){
				mKTSessions = new Vector<ISession>();

				for (String apiSettingsKey : KT_API_KEY_LIST)
				{
					String apiKey = (String)getKTSetting(apiSettingsKey, null);
					if (apiKey != null){
						String appState = "production";
						ISession ktSession = Kontagent.createSession(bfgManager.getParentViewController(), apiKey, null, appState, "TRUE");
						mKTSessions.add(ktSession);
					}//if
				}//for
			}//if
			
		    //Start and configure sessions
			for(ISession s :mKTSessions){
				// Sessions already started are left alone. The custom id and device information
				// are set only as a session starts.
				if (!s.isStarted()){
					s.setCustomId(currBFGUDID);
					s.start();
					s.sendDeviceInformation(params);
				}
			}			
		}
	}
	
	public void stopSessions(){
		if (mKTSessions != null){
			for (ISession session : mKTSessions)
			{
				session.stop();
			}
		}		
	}
	
	public boolean isEnabled()
	{
		String beginDateString = (String)getKTSetting("start_datetime", null); 
		String endDateString = (String)getKTSetting("end_datetime", null);
		String apiKey1 = (String)getKTSetting(KT_SETTING_API_KEY1, null);
		String apiKey2 = (String)getKTSetting(KT_SETTING_API_KEY2, null);
 		// Enabled requires both the date window and at least one API key.
 		return (bfgUtils.isDateEnabled(beginDateString, endDateString) && ((apiKey1 != null) || (apiKey2 != null)));		
	}
	
	private void logRevenueEvent(int priceInCents){
		// Revenue is ignored until setup has built the sessions.
		if (!isEnabled() || mKTSessions == null) return;
		for (ISession s : mKTSessions)
			s.revenueTracking(priceInCents, null);		
	}
	
	/**
	 * Custom events requires a name to be passed in. Optional params that are null are not sent,
	 * except that missing earlier details are sent as empty strings when a later detail is given.
	 * 
	 * @param name is a required param - name of the custom event
	 * @param value is an optional param - this is generally used where there is quantity associated with the event, e.g., 200 pearls. 
	 * @param level is an optional param - this is generally used to group custom events by certain levels, e.g., minimum level to get high score, in experience level 
	 * @param details1, details2, details3 are optional params (type: String) - some notable details of the custom event. Each detail's default value is null.  
	 * @param data is an optional param (type: Hashtable) - contains information regarding the custom event in a key-value mapping, e.g., {‘power_up’: ‘fire’} 
	 * 
	 * Min level param can be 0 to 255, but anything outside of this range will default level to 0. Detail length of each detail param shouldn't exceed 32 characters.
	 * Longer details are truncated to 32 characters.
	 */
	private void _logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String,Object> data){
		if (!isEnabled()) return;

		// This writes into the caller's table. It runs before serialising, so the added id counts
		// toward the 2000-character limit. Without an id, verifyEventParams rejects the event.
		if (data != null && currBFGUDID != null)
			data.put("bfgudid", currBFGUDID);		
		
		String dataJson = (data == null) ? null : bfgSettings.writeToJSON(data);
		
		if (verifyEventParams(name, value, level, details1, details2, details3, dataJson) == false)
			return;
		
		// Gaps are filled from the back, so a filled details2 then triggers the details1 check.
		// For example (null, null, "x") sends st1 "", st2 "" and st3 "x".
		if (details3 != null && details2 == null){
			details2 = "";
    	}									
		if (details2 != null && details1 == null){
			details1 = "";
    	}	
		
		Hashtable<String, String> eventParams = new Hashtable<String, String>();
		//will not send 'value' param when value is null
		if (value != null)
			eventParams.put("v", Integer.toString(value));
				
		if (level != null)
			eventParams.put("l", ((level >= KT_MIN_LEVEL_VALUE) && (level <= KT_MAX_LEVEL_VALUE)) ? Integer.toString(level) : Integer.toString(KT_MIN_LEVEL_VALUE));

		if (details1 != null)
			eventParams.put("st1", details1.substring(0, Math.min(details1.length(), KT_MAX_STRING)));
		
		if (details2 != null)
			eventParams.put("st2", details2.substring(0, Math.min(details2.length(), KT_MAX_STRING)));
		
		if (details3 != null)
			eventParams.put("st3", details3.substring(0, Math.min(details3.length(), KT_MAX_STRING)));
		
		if (dataJson != null)
			eventParams.put("data", dataJson);

		for (ISession s : mKTSessions)
			s.customEvent(name, eventParams);    	    		
	}
	
	/**
	 * Returns false only for a missing name, a missing BFGUDID or data JSON over 2000 characters.
	 * An out-of-range level and long details only log, because the caller clamps and truncates
	 * them.
	 */
	private boolean verifyEventParams(String name, Integer value, Integer level, String details1, String details2, String details3, String dataJson) { 
		boolean valid = false;
		if (name == null)
    	{
    		Log.e(TAG, "Kontagent custom event: Not sent -  No name specified.");
    	} else if(currBFGUDID == null) {
    		Log.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
    	} else if (dataJson != null && dataJson.length() > KT_MAX_DATA_JSON) {
    		Log.e(TAG, "Kontagent custom event: Not sent - JSON representation of data is greater than 2000 characters.");
    	} else {
    		if ((level != null) && ((level < KT_MIN_LEVEL_VALUE) || (level > KT_MAX_LEVEL_VALUE)))
    		{
    			Log.e(TAG, "Kontagent custom event: The specified level isn't between 0 and 255. Defaulting level to 0.");
    		}
    		
    		if ((details1 != null && details1.length() > KT_MAX_STRING) || (details2 != null && details2.length() > KT_MAX_STRING) || (details3 != null && details3.length() > KT_MAX_STRING)){
    			Log.w(TAG, "details length > KT_MAX_STRING. Details string will be truncated.");
    		}
    		valid = true;
    	}
    	return valid;
	}
	
	//
	// [END] action methods    
	//

		
	//
	// [START] notification handlers
	//


	public void notification_startup_settings_updated(NSNotification notification)
	{
		setup();
	}
	
	public void notification_verification_succeeded(NSNotification notification)
	{
		// The notification object is the product id. A non-numeric price string throws
		// NumberFormatException out of this handler.
		String productid = (String)notification.getObject();
		Hashtable<String, Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);
		String price = pInfo != null ? (String) pInfo.get("price") : null;
		String priceMicros = pInfo != null ? (String) pInfo.get("priceMicros") : null;
		int priceInCents;
		// Price priority is the settings override, then priceMicros, then price. For example
		// priceMicros "2500000" gives 2.5, or 250 cents, and price "2.5" also gives 250.
		String settingsPriceOverride = bfgSettings.getString("reporting_price_override", null);
		if(settingsPriceOverride != null) //override
		{
			priceInCents = (int)Math.round(Double.parseDouble(settingsPriceOverride) * 100);
			logRevenueEvent(priceInCents);			
		}
		else if (priceMicros != null)
		{
			priceInCents = (int)Math.round(Double.parseDouble(priceMicros)/1000000.0 * 100.0);
			logRevenueEvent(priceInCents);			
		}
		else if (price != null){
				priceInCents = (int)Math.round(Double.parseDouble(price) * 100);
				logRevenueEvent(priceInCents);
		}		
	}
	
	public void notification_pause_app(NSNotification notification)
	{
		// Stopped sessions are started again by setup only on a later settings update, since only
		// unstarted sessions are restarted.
		stopSessions();
	}
	
	//
	// [END] notification handlers
	//
	

	 
}
