/*
 * Estimates the offset between the device clock and a server clock, so callers can get
 * server-aligned dates. fetchServerCurrentTime starts one HTTP request, and the data callback
 * keeps the response body. connectionDidFinishLoading then parses a JSON "now" in seconds,
 * corrects it by half the round trip and passes it to setCurrentEpochTime. That method stores the
 * delta in memory and in bfgSettings, marks the session as updated and posts an update
 * notification. Pause cancels any request and clears the session flag, resume starts a new fetch,
 * and an offline network puts the fetch off until reachability changes.
 */
package com.telvator.bfglib;

import android.util.Log;

import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public class bfgTimeManager implements bfgURLConnectionListener {
	public static final String NOTIFICATION_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";
	public static final String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY";
	public static final String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY";
	
	private static final String TAG = "bfgTimeManager";
	/**
	 * Created lazily by sharedInstance; its constructor reads bfgSettings, so settings must be
	 * initialized first for a stored delta to load.
	 */
	private static bfgTimeManager z_sharedInstance = null;

	private static final String TIME_STAMP_SERVER_URL = "http://time.example/server_time.php";
	/**
	 * With a threshold of zero, every nonzero delta is passed through and only an exact zero maps
	 * to 0.
	 */
	private static final long DELTA_SENSITIVITY_IN_MILLISECONDS = 0;
	
	/**
	 * Device time minus server time, so a positive value means the device clock is ahead.
	 */
	private long _deltaInMilliSeconds;
	private boolean _didUpdateThisSession;
	
	private bfgURLConnection _serverTimeRequestConnection;
	/**
	 * Set when a request starts and read on completion to measure the round trip.
	 */
	private Date _serverTimeRequestStartDate;
	/**
	 * Each data callback replaces this rather than appending to it, so the parse sees only the
	 * last byte array delivered.
	 */
	private byte[] _downloadData;
	
	public synchronized static bfgTimeManager sharedInstance()
	{
		if(z_sharedInstance == null)
		{
			z_sharedInstance = new bfgTimeManager();
		}
		return z_sharedInstance;
	}
	
	public static void initialize()
	{
		bfgTimeManager.sharedInstance();
	}

	private bfgTimeManager()
	{
		_deltaInMilliSeconds = bfgSettings.getLong(bfgSettings.BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS, 0);
		
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_app_paused", "bfg_app_pause", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_app_resumed", "bfg_app_resume", null);
		
		// Starts false so that startService triggers a fetch; only setCurrentEpochTime sets it
		// true.
		_didUpdateThisSession = false;
	}
	
	public final void startService()
	{
		if(!_didUpdateThisSession)
		{
			fetchServerCurrentTime();
		}
	}
	
	public final long getForgivingDeltaInMilliseconds()
	{
		// Example: a delta of 300 returns 300, -250 returns -250, and 0 returns 0.
		return (Math.abs(_deltaInMilliSeconds) > DELTA_SENSITIVITY_IN_MILLISECONDS) ?
				_deltaInMilliSeconds :
					0;
	}
	
	public final boolean getDidUpdateThisSession()
	{
		return _didUpdateThisSession;
	}
	
	public final void setCurrentEpochTime(long currentEpochTimeInMilliSeconds)
	{
		long currentEpochTimeMilliseconds = ((new Date()).getTime());
		
		// Example: a local time of 1,001,000 ms and a server time of 1,000,700 ms give a delta of
		// 300. Storing it as a long lets getLong restore it in the constructor on the next launch.
		long deltaInMilliSeconds = (currentEpochTimeMilliseconds - currentEpochTimeInMilliSeconds);
		_deltaInMilliSeconds = deltaInMilliSeconds;
		bfgSettings.set(bfgSettings.BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS, deltaInMilliSeconds);
		_didUpdateThisSession = true;
		
		Hashtable<String, Object> notificationArgument = new Hashtable<String, Object>();
		notificationArgument.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, deltaInMilliSeconds);
		// Listeners receive both the raw delta and the forgiving delta.
		notificationArgument.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, getForgivingDeltaInMilliseconds());
		NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_DID_UPDATE, notificationArgument);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
	}
	
	public final void fetchServerCurrentTime()
	{
        // A non-null connection means a fetch is in flight; its end, the error path and pause clear
        // it so a later fetch can start.
        if(_serverTimeRequestConnection != null)
		{
			Log.d(TAG, "Aborting fetchServerCurrentTime: Fetch already in progress.");
			return;
		}
			
		bfgReachability reachability = bfgReachability.reachabilityForInternetConnection();
		// When offline, no request is made; it subscribes to reachability changes instead, and
		// notification_network_status_updated retries after the next change.
		if (reachability.currentReachabilityStatus() == bfgReachability.NOT_REACHABLE)
		{
			Log.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");
			NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_status_updated", "kBFGReachabilityChangedNotification", null);
			return;
		}
		
		_serverTimeRequestConnection = new bfgURLConnection(TIME_STAMP_SERVER_URL, this);
		_serverTimeRequestStartDate = new Date();
		// The old body is cleared so that data from an earlier request cannot be parsed for this
		// one.
		_downloadData = null;
		_serverTimeRequestConnection.start();
	}
	
	public final Date adjustedDate()
	{
		Date currentEpochTime = new Date();
		// Subtracting the delta turns device time into estimated server time: device 1,001,000
		// with a delta of 300 gives 1,000,700.
		return new Date(currentEpochTime.getTime() - getForgivingDeltaInMilliseconds());
	}
	
	public final Date adjustedDate(long date)
	{
		return new Date(date - getForgivingDeltaInMilliseconds());
	}
	
	// Must be public for signature compatibility but should never be called externally
	@SuppressWarnings("UnusedDeclaration")
	public void notification_app_paused(NSNotification notification)
	{
		// Drops any pending reachability retry; exceptions from the removal are ignored.
		try { NSNotificationCenter.defaultCenter().removeObserver(this, "kBFGReachabilityChangedNotification",null); } catch (Exception e) {}
		if(_serverTimeRequestConnection != null)
		{
			_serverTimeRequestConnection.cancelConnection();
			_serverTimeRequestConnection = null;
		}
        // Clearing the flag makes the next startService fetch again once the app returns.
        _didUpdateThisSession = false;
	}
	
	// Must be public for signature compatibility but should never be called externally
	@SuppressWarnings("UnusedDeclaration")
	public void notification_app_resumed(NSNotification notification)
	{
		// Fetches on every resume whatever the session flag says; the in-flight guard still
		// prevents overlapping requests.
		fetchServerCurrentTime();
	}
	
	// Must be public for signature compatibility but should never be called externally
	@SuppressWarnings("UnusedDeclaration")
	public void notification_network_status_updated(NSNotification notification)
	{
		// Unsubscribes before retrying, so if the network is still unreachable the fetch
		// subscribes again and waits for the next change.
		NSNotificationCenter.defaultCenter().removeObserver(this, "kBFGReachabilityChangedNotification", null);
		fetchServerCurrentTime();
	}

    /**
     * Logs a non-200 status code.
     */
    @Override
    public void connection(bfgURLConnectionInterface urlConnection, int statusCode)
	{
		// A non-200 response is only logged; its body still goes through
		// connectionDidFinishLoading and is dropped only if it lacks a usable "now".
		if(statusCode != 200)
		{
			Log.d(TAG, "Time request connection received bad status code: " + statusCode);
		}
	}

    /**
     * Download chunk o'data
     */
    @Override
    public void connection(bfgURLConnectionInterface urlConnection, byte[] data)
	{
		_downloadData = data;
	}

    /**
     * The download was aborted and any _downloadData may be corrupt.
     */
    @Override
    public void connection(bfgURLConnectionInterface urlConnection, String error)
	{
		Log.d(TAG, "Error retrieving server time: "+error);
		_serverTimeRequestStartDate = null;
		// Clearing the connection lets the next fetch start; the session flag stays false, so
		// startService will try again.
		_serverTimeRequestConnection = null;
	}
	
	@Override
	@SuppressWarnings("ConstantConditions")
	public void connectionDidFinishLoading(bfgURLConnectionInterface urlConnection)
	{
		// Cleared before any early return, so every completion, even one with bad data, frees the
		// guard for another fetch.
		_serverTimeRequestConnection = null;
		if(_downloadData == null)
		{
			Log.d(TAG, "Time server response contains NULL data.");
			return;
		}
		if(_downloadData.length == 0)
		{
			Log.d(TAG, "Time server response contains zero-length data.");
			return;
		}
		String jsonText = null;
        //noinspection CatchMayIgnoreException
        try {
			jsonText = new String(_downloadData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "Cannot decode time server response data.");
		}
		if(jsonText == null)
			return;
		
		JSONObject jsonObject = null;
        //noinspection CatchMayIgnoreException
        try {
			jsonObject = new JSONObject(jsonText);
		} catch (Exception e) {
			Log.d(TAG, "Time server response data does not contain a valid JSON object.");
		}
		if(jsonObject == null)
			return;
		
        double now = 0;
        //noinspection CatchMayIgnoreException
        try {
			// A missing or unreadable field leaves now at 0, which the next check rejects.
			now = jsonObject.getDouble("now");
		} catch (Exception e) {
			Log.d(TAG, "Error retrieving 'now' field from time server JSON data.");
		}
        
        if(now == 0)
        {
        	Log.d(TAG, "Time server returned invalid time.");
        	return;
        }
        
		long adjustedNow, currentEpochTimeMilliseconds, serverRequestStartTimeMilliseconds, networkLatentencyTimeOffsetMilliseconds;
		currentEpochTimeMilliseconds = (new Date()).getTime();
		serverRequestStartTimeMilliseconds = _serverTimeRequestStartDate.getTime();
		// Half the round trip approximates the time the reply spent in transit. Example: now =
		// 1000.5 s and a 400 ms round trip give 1,000,500 + 200 = 1,000,700 ms.
		networkLatentencyTimeOffsetMilliseconds = (currentEpochTimeMilliseconds - serverRequestStartTimeMilliseconds) / 2;
		// "now" arrives in seconds with a fraction; multiplying by 1000 before the cast keeps
		// millisecond precision.
		adjustedNow = (long)(now * 1000) + networkLatentencyTimeOffsetMilliseconds;
		setCurrentEpochTime(adjustedNow);
	}
}
