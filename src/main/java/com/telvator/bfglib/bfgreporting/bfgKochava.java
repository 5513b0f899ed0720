/*
 * Forwards install, purchase and app-open events from the library's notifications to a Kochava
 * Feature tracker held by a lazily created shared instance. Events are sent only while the start
 * and end datetimes in the "kochava" settings allow it. Until the startup-settings or BFGUDID
 * notification runs setup and builds the tracker, events wait in a static queue, and that queue is
 * replayed before any newer event. The BFGUDID notification also links that id to the tracker.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.kochava.android.tracker.Feature;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class bfgKochava
{
	private static final String TAG = "bfgKochava";

	public static final String KOCHAVA_FIRST_LAUNCH_KEY = "bfginstall";
	public static final String KOCHAVA_PURCHASE_KEY = "revenue";
	public static final String KOCHAVA_DAY_ONE_RETENTION = "D1";
	public static final String KOCHAVA_DAY_THREE_RETENTION = "D3";
	public static final String KOCHAVA_OPEN_KEY = "open";

	private static bfgKochava z_sharedInstance = null;	
	/**
	 * Static, so it survives destroy of the instance until destroy clears it; events are held here
	 * only while no tracker exists.
	 */
	private static LinkedBlockingQueue<KeyValuePair> eventQueue = new LinkedBlockingQueue<KeyValuePair>();	

	// Instance members
	private Feature kTracker = null;
	private String kochavaAppID;


	//
	// [START] init, setup and destruction
	//
	
 	/**
	 * If the shared instance of this class is destroyed, then it will be recreated.
	 * @return The shared instance of this class.
	 */
	public static bfgKochava sharedInstance()
	{
		// Observers are registered once, on creation, so each notification calls one instance.
		if (z_sharedInstance == null)
		{
			z_sharedInstance = new bfgKochava();
			bfgManager.getBaseContext();
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_verification_succeeded", "NOTIFICATION_VERIFICATION_SUCCEEDED", null);
			NSNotificationCenter.defaultCenter().addObserver(z_sharedInstance, "notification_on_resume", "bfg_app_resume", null);
		}
		return z_sharedInstance;
	}	
	
	//Sends the install event once, on the first launch
	public static void initialize()
	{
		sharedInstance();
		// The flag is written before sending. An install event dropped because tracking is
		// disabled at that moment is never retried.
		if (!bfgSettings.getBoolean(KOCHAVA_FIRST_LAUNCH_KEY, false)) {
			bfgSettings.set(KOCHAVA_FIRST_LAUNCH_KEY, true);
			sharedInstance().sendEvent(KOCHAVA_FIRST_LAUNCH_KEY, KOCHAVA_FIRST_LAUNCH_KEY);
		}
	}
	
    /**
     * Unregisters and releases the shared instance and drops the queued events.
     */
    public static void destroy()
    {
       	if (z_sharedInstance != null)
       	{		
    		NSNotificationCenter.defaultCenter().removeObserver(z_sharedInstance);
    		z_sharedInstance = null;
       	}   
      	// Runs even when no instance exists, so queued events never reach a later instance.
      	eventQueue.clear();
     }
	
	public Object getKochavaSetting(String key, Object defaultValue)
	{
		Hashtable<String,Object> kochavaSetting = (Hashtable)bfgSettings.get("kochava");
		Object retValue = defaultValue;
		// The default is returned both when the "kochava" table is absent and when the key is
		// unset.
		if ((kochavaSetting != null) && (kochavaSetting.get(key) != null))
			retValue = kochavaSetting.get(key);
		return retValue;
	}
    
	//
	// [START] action methods
	//
	private void setup()
	{
		if (isEnabled()){
			String currentAppID = (String)getKochavaSetting("app_id", null);
			// The tracker is rebuilt when none exists or the app_id changes, for example "a" to
			// "b". A null app_id keeps an existing tracker.
			if (kTracker == null || (currentAppID != null && !currentAppID.equals(kochavaAppID))) {
				kochavaAppID = currentAppID;
				kTracker = new Feature(bfgManager.getBaseContext(), kochavaAppID);
			}
			// Replays events queued before the tracker existed.
			runEventQueue();
		}
	}
	
	
	public boolean isEnabled()
	{
		String beginDateString = (String)getKochavaSetting("start_datetime", null); 
		String endDateString = (String)getKochavaSetting("end_datetime", null);			
		return bfgUtils.isDateEnabled(beginDateString, endDateString);	
	}

	public void sendEvent(String name, String data) {
		// A disabled window drops the event rather than queueing it.
		if(!isEnabled())
			return;
		if (kTracker == null) 
			eventQueue.add(new KeyValuePair(name, data));
		else {
			// Queued events go out first, so the order of calls is kept.
			runEventQueue();
			kTracker.event(name, data);
		}
	}
	
	private void runEventQueue() {
		// Each pair is sent and then removed, oldest first. Callers reach this only once kTracker
		// is set.
		for (KeyValuePair kvp : eventQueue) {
			kTracker.event(kvp.key, kvp.value);
			eventQueue.remove(kvp);
		}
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
	
	public void notification_bfgudid_updated(NSNotification notification)
	{
		// Setup first, so a tracker can exist before the identity link is attempted.
		setup();
		if (isEnabled()){
			String bfgudid = (String)bfgSettings.get("BFGUDID");  
			if (kTracker != null && bfgudid != null && !bfgudid.equals("0000000000000000000000000000000000000000")) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("BFGUDID", bfgudid);
				kTracker.linkIdentity(data);
			}
		}		
	}			
		
	public void notification_verification_succeeded(NSNotification notification)
	{
		sendEvent(KOCHAVA_PURCHASE_KEY, KOCHAVA_PURCHASE_KEY);
	}
	
	public void notification_on_resume(NSNotification notification)
	{
		sendEvent(KOCHAVA_OPEN_KEY, KOCHAVA_OPEN_KEY);
	}
	
	//
	// [END] notification handlers
	//
	
	public static class KeyValuePair {
		public String key = null;
		public String value = null;
		
		public KeyValuePair(String inputKey, String inputValue) {
			key = inputKey;
			value = inputValue;
		}
	}

	 
}
