/*
 * Hosts the native engine's OpenGL view and connects Android lifecycle, key, accelerometer and
 * screen-orientation events, plus a purchase and notification library, to the engine's native
 * methods. onCreate sends the user to SplashActivity until that activity's static flag is set.
 * Otherwise it registers the accelerometer, builds the GL view, registers library observers in
 * init, reads the rate and unlock files, and reports the unlock state to native code. The
 * gamePaused and ActivityWillBeShown fields decide when nativePause and nativeResume are sent.
 * Purchase notifications write the unlock file and recompute the unlocked flag. Static entry
 * points reach the running activity through _Instance, so onCreate must have run before any of
 * them is called.
 */
package com.pelrorix.engine.android;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.util.Hashtable;

public class MainActivity extends bfgActivity implements SensorEventListener{
	
    static {
        // Runs when the class loads, so the library is present before any native method below can
        // be called.
        System.loadLibrary("HoEngine");
    }

    /**
     * Assigned in onCreate before the splash check; every static method and many callbacks
     * dereference it, so a call made before onCreate throws NullPointerException.
     */
    public static MainActivity _Instance = null;
    public static writeToFile wtf = new writeToFile();
    /**
     * UnlockFile holds the text read from config.enc, or "nobuy" when the read returns null;
     * isUnlockedJava counts any value containing "unlocked" as bought. RateFile likewise falls
     * back to "not rated".
     */
    public static String UnlockFile, RateFile;
    public static String unlockFilePath = "";
    public static String rateFilePath = "";
    public static Crypto crypto = new Crypto();
    public static String _ProductPrice = "";
    public static String _ProductCurrency = "";
    
    /**
     * When this is true at onResume, the activity schedules a restart through restoreOpenGLContext
     * instead of just resuming.
     */
    public static boolean contextLost = false;
    
    /**
     * Mirrors the hasFocus value from the latest onWindowFocusChanged call.
     */
    public boolean hasFocusView;
    
    PowerManager.WakeLock mWakeLock;
    
    public static final String GAME_NAME = "HE8";
    /**
     * Holds the last connectivity result computed by hasInternet.
     */
    public boolean hasInternetKey;

    public String StoreName;
    
    /**
     * Becomes true after the billing-initialized notification, or in onStart on the "amazon"
     * store. It gates the resume, stop and cleanup calls on the purchase service and the real
     * purchase path in unlock.
     */
    private boolean mBillingAvailable = false;
    /**
     * Marks that product information is usable. It is set in onStart and
     * notification_productinformation, and cleared when a product-information request returns
     * false or reports failure.
     */
    public boolean aproductID = false;
    
    /**
     * Orientation requested at creation, re-applied on each onResume so changes made elsewhere are
     * undone when the activity returns.
     */
    int prevOrientation;
    
    public boolean unlock;

    public int mObbAvailable = 0;
    public CustomGLSurfaceView mGLView;
    /**
     * Records whether nativePause has been sent without a matching nativeResume, so each of the
     * two is sent once per transition across onPause, onResume and focus changes.
     */
    boolean gamePaused = false;
    SplashActivity splash = new SplashActivity();
    /**
     * Set to true before a dialog or purchase screen that will cover the game. While it is true,
     * losing window focus does not pause the engine.
     */
    public boolean ActivityWillBeShown = false;
    
    public Bundle bundle;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
                // Kept so that init, which runs later, can pass the saved state to
                // bfgManager.initializeWithActivity.
                bundle = savedInstanceState;        
               
                prevOrientation = getRequestedOrientation();

		_Instance = this;
                
                // On a start that has not passed through the splash yet, control goes to
                // SplashActivity and this instance finishes. Returning here skips sensor, GL and
                // file setup, so none of it exists on this path.
                if (SplashActivity.SplashStarted == false) {
                    Intent intent = new Intent(this, SplashActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                } 

                // Register sensor
		accInit();

		init();
                
                // The rate and unlock files live in the app's private files directory.
                rateFilePath =  getFilesDir() + File.separator+"rate.enc";

                RateFile = wtf.readRate(rateFilePath);
                
                // A null result from the reader is treated as "not rated".
                if (RateFile == null){  
                    RateFile = "not rated";
               }
                
                unlockFilePath =  getFilesDir() + File.separator+"config.enc";
                // UnlockFile must be set before isUnlockedJava, which calls contains on it and
                // would throw on null.
                UnlockFile = wtf.ReadFromfile(unlockFilePath);
                
                if (UnlockFile == null){
                    UnlockFile = "nobuy";
                }
                
                isUnlockedJava();

                // Reporting setup failures are logged and do not stop the activity from starting.
                try{
                    PelrorixReporting.sharedInstance().initialize(getBaseContext());
                }catch(Exception e){
                    e.printStackTrace();
                    Log.d("HoEngine", "session not sent");
		}        
	}

// On low memory
//===================================================================================	
    @Override
    public void onLowMemory() {
        // Clearing the flag makes the next onCreate route through SplashActivity again.
        SplashActivity.SplashStarted = false;
        Log.d("HoEngine", "The Game is going to be killed soon and Splash started is set to false now");
    }

// Reset the application
//===================================================================================
    public void restartApp() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();    
    }
    
// Restore OpenGL context
// ========================
    public void restoreOpenGLContext() {
        Log.d("HoEngine", "restoreOpenGLContext");
        Intent mStartActivity = new Intent(this, SplashActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT replaces any pending intent with the same id. The alarm fires one
        // millisecond later, after System.exit has ended this process, so SplashActivity starts in
        // a fresh process with a new GL context.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity,    PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1, mPendingIntent);
        finish();
        System.exit(0);
    }
       
// Clean Memory
//===================================================================================	
    public void FreeMemmory() {
        
        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
    }

// Unlock check from JAVA
//===================================================================================
    public void isUnlockedJava(){

        // Precedence: a full version is always unlocked; otherwise the unlock file decides;
        // otherwise the game is locked. The result reaches native code as 1 or 0.
        if (VersionHelper.sharedInstance().isFull()==true){
            VersionHelper.sharedInstance().Unlocked = true;
            
        }else if (UnlockFile.contains("unlocked")){
            VersionHelper.sharedInstance().Unlocked = true;
            
        }else{
            VersionHelper.sharedInstance().Unlocked = false;
        }
        
        nativeIsUnlocked(VersionHelper.sharedInstance().Unlocked ? 1 : 0);
    }

//===================================================================================
// Native Asset Main Function
//===================================================================================
	public native void nativeAssetMain(AssetManager assetManager);
        
// Native InitApp Function - is call from cold start
//===================================================================================	
	public native void nativeInitApp();

// Native Resume Function
//===================================================================================	        
	public native void nativeResume();

// Native Pause Function
//===================================================================================	        
	public native void nativePause();
        
// Native AccValue pump
// ===================================================================================
	public native void nativeAcc(float accValueX, float accValueY, float  accValueZ);

// Native receive InternetConnection value
// ===================================================================================
	public native void nativeInternetConnection(int internetValue);
        
// Receive product ID
// ===================================================================================
	public native void nativeGetProductID(String productID);

// Receive True if unlocked
// ===================================================================================
	public native void nativeIsUnlocked(int isUnlocked);

// EndSignalCallbackDemo
// ===================================================================================
	public native void nativePurchaseEnded();

// PurchaseSuccessful
// ===================================================================================
	public native void nativePurchaseSuccessful();

// PurchaseSuccessfulRestore
// ===================================================================================
	public native void restoreLockedResources();
        	
// Receive KeyBoard value()
// ===================================================================================
	public native void nativeProfileName(String profileText);
	
//   Player pause game and return to the main menu
// ===================================================================================
	public native void nativeMainMenuRequested();

// Receive the value of the expansion obb
// ===================================================================================
	public native void nativeObbAvailable(int obbAvail);

// Native function for key pressed
// ===================================================================================
	private static native void AndroidKey(int keyCode, int unicodeChar, int SInt);	

// INIT FUNCION
//===================================================================================
	
    public void init() {

        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, which is why the window flags are
        // set first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The view the engine draws into; onResume, onPause and focus changes toggle its
        // visibility.
        mGLView = new DemoGLSurfaceView(this);
        setContentView(mGLView);
        
        try {
		    AssetManager mgr = getResources().getAssets( );
		    // Native code receives the asset manager before the library is initialized and before
		    // any notification can trigger nativeInitApp.
		    nativeAssetMain(mgr);

		    bfgManager.initializeWithActivity(this, bundle);
		    
		    // Each selector string names a public method of this class that takes an
		    // NSNotification, so the strings and the method names must be kept in step.
		    NSNotificationCenter.defaultCenter().addObserver(this, "_handleColdStart", "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "_handleWarmStart", "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
		    
		    //Notification for main menu events
			NSNotificationCenter.defaultCenter().addObserver(this,"notification_main_menu_request", "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);

		    //This is where we start observing for BFG messages
		    hasInternet();
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started","NOTIFICATION_PURCHASE_STARTED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation","NOTIFICATION_PURCHASE_PRODUCTINFORMATION", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_productinformation_failed","NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_askuser","NOTIFICATION_PURCHASE_ASKUSER", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_succeded","NOTIFICATION_PURCHASE_SUCCEEDED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_failed","NOTIFICATION_PURCHASE_FAILED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_restored","NOTIFICATION_RESTORE_SUCCEEDED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_restore_failed","NOTIFICATION_RESTORE_FAILED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_initialization_succeded","NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_initialization_failed","NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_canceled","NOTIFICATION_PURCHASE_CANCELLED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_rating_opened", "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_rating_closed", "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null);
		    // Three placement notifications share one handler, which clears ActivityWillBeShown.
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_playHeaven_loaded", "BFG_NOTIFICATION_PLACEMENT_CONTENT_ERROR", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_playHeaven_loaded", "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED", null);
		    NSNotificationCenter.defaultCenter().addObserver(this, "notification_playHeaven_loaded", "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED", null);

    		// Because all setup is in one try, an exception in any earlier step skips every later
    		// registration and activityCreated, and is only printed.
    		bfgManager.activityCreated(this);
		    
		} catch(Exception e){
		    e.printStackTrace();
		}
		
        // Runs even if the block above failed. StoreName is later compared with equalsIgnoreCase
        // in several places, so a null store name would throw there.
        bfgPurchase.sharedInstance().setupService(this);
        StoreName = bfgPurchase.sharedInstance().getAppstoreName();
    }
    
    /**
     * Both this cold-start notification and branding completion call nativeInitApp; an exception
     * here is only logged.
     */
    @SuppressWarnings("unchecked")
	public void _handleColdStart (NSNotification aNotification) {
        // cold start
        try{
                nativeInitApp(); 
        }catch(Exception e){
            Log.d("HoEngine", "Failed to start bfgManager.sharedInstance().startBranding()!!!");
        }      
    }
    
    /**
     * Warm starts need no action because onResume already resumes the engine.
     */
    @SuppressWarnings("unchecked")
	public void _handleWarmStart (NSNotification aNotification) {} 
    
    @SuppressWarnings("unchecked")
	public void _handleBrandingComplete (NSNotification aNotification) {
        nativeInitApp();
    }

// OnResume
//===================================================================================    
	@Override
    protected void onResume() {
		super.onResume();
		
		// Set before the resume work below so that focus changes made by that work do not pause
		// the engine.
		ActivityWillBeShown = true;
		
		if (contextLost==true){
			
			// Schedules a new SplashActivity and exits the process.
			restoreOpenGLContext();
			contextLost = false;
			
		}
		
		try{
			PelrorixReporting.sharedInstance().start();
			if (mGLView.getContext() == null){
			}
			
			if (mGLView.getContext() != null){
	        }

			// When the view was hidden by onPause, it is shown again, the screen is kept on, and
			// the keyguard is dismissed if input is not restricted.
			if (mGLView.getVisibility() == View.GONE || mGLView.getVisibility() == View.INVISIBLE){
				mGLView.setVisibility(View.VISIBLE);
				mGLView.setKeepScreenOn(true);
				detectLock();
			}
			mGLView.setVisibility(View.VISIBLE);
			mGLView.bringToFront();
			// The engine is resumed only if a pause was actually sent, so it never receives two
			// resumes in a row.
			if (gamePaused == true)
			{
				nativeResume();
				gamePaused = false;
			}
			
			// Each resume reports current connectivity to the engine again.
			hasInternet();
			
			setRequestedOrientation(prevOrientation);
			// The purchase service is resumed only once billing is known to be available, matching
			// stopUsingService in onPause.
			if (mBillingAvailable==true){
				bfgPurchase.sharedInstance().resumeUsingService();
			}
			
        }catch(Exception e){
        	Log.d("HoEngine", "onResume JAVA"); 
        }
		
    }

// On PAUSE
//===================================================================================
    @Override
    protected void onPause() {
        super.onPause();
        
        // Cleared on every pause, so the checks below always pause the engine and hide the view.
        ActivityWillBeShown = false;
        
		try{
			PelrorixReporting.sharedInstance().stop();
			
			if (!ActivityWillBeShown)
				mGLView.setVisibility(View.INVISIBLE);

			if (mBillingAvailable==true){
				bfgPurchase.sharedInstance().stopUsingService();
			}
			
			// Paired with the gamePaused check in onResume: at most one nativePause is sent per
			// background period.
			if (gamePaused == false && !ActivityWillBeShown)
			{
				nativePause();
				gamePaused = true;
			}
			
		}catch(Exception e){
        }
    }
        
// On window focus change
//===================================================================================
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only a view that is GONE is made visible here; onPause sets it to INVISIBLE, which this
		// check does not handle.
		if(hasFocus == true && mGLView.getVisibility() == View.GONE)
		{
			mGLView.setVisibility(View.VISIBLE);
		}
		if (hasFocus == false)
		{	
			hasFocusView = false;
			// Focus lost to a screen this activity opened itself (ActivityWillBeShown true) does
			// not pause. The flag is then cleared, so the next loss of focus does pause.
			if (gamePaused == false && !ActivityWillBeShown)
			{
				nativePause();
				gamePaused = true;
			}
			
			ActivityWillBeShown = false;
		}else{
			hasFocusView = true;
			// Regaining focus resumes the engine if it was paused, whichever path paused it.
			if (gamePaused == true)
			{
				nativeResume();
				gamePaused = false;
			}
		}
    }
    
// detectLock
//===================================================================================
    public void detectLock(){

        KeyguardManager myKM = (KeyguardManager) _Instance.getSystemService(Context.KEYGUARD_SERVICE);
        // FLAG_DISMISS_KEYGUARD is added only when the keyguard is not restricting input.
        if(myKM.inKeyguardRestrictedInputMode())
        {
            //it is locked
        } else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }
    
// On Change Configuration
//===================================================================================
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every configuration change requests fixed landscape, which replaces any sensor-based
		// orientation set elsewhere.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
// On STOP
//===================================================================================
	@Override
	protected void onStop() {
		super.onStop();
	}
	
// On DESTROY
//===================================================================================
	@Override
	protected void onDestroy() {
		super.onDestroy();
                try{
                    PelrorixReporting.sharedInstance().shutdown();
                }catch(Exception e){
                    e.printStackTrace();
                    Log.d("HoEngine", "onDestroy session");
                }
		// The same teardown as endApp: leave the library, drop all observers, and release billing
		// only if it was set up.
		bfgManager.activityFinished(this);
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        if (nc != null) {
            nc.removeObserver(this);
        }
        
        if (mBillingAvailable==true){
	        bfgPurchase.sharedInstance().cleanupService();
        }
        
        // Killing the process after teardown means static fields such as _Instance and the splash
        // flag start fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
// End application
//===================================================================================
	public static void endApp () {
		// endApp runs the onDestroy teardown on _Instance and then ends the process with
		// System.exit, without going through onDestroy.
		bfgManager.activityFinished(_Instance);
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null) {
			nc.removeObserver(_Instance);
		}
	        
		if (_Instance.mBillingAvailable==true){
			bfgPurchase.sharedInstance().cleanupService();
		}
		
		System.exit(0);
	}

// Check for Internet
//===================================================================================	
    public boolean hasInternet() {
    	
        int internetValue = 0;
        
        // NOT_REACHABLE gives 0 and any greater status gives 1. A status below NOT_REACHABLE sends
        // 0 but leaves hasInternetKey at its previous value.
        int internetStatus = bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus();
        
    	if (internetStatus == bfgReachability.NOT_REACHABLE) {
    		hasInternetKey = false;
            internetValue = 0;
    	} else if (internetStatus > bfgReachability.NOT_REACHABLE) {
    		hasInternetKey = true;
            internetValue = 1;
    	}
    	
    	nativeInternetConnection(internetValue);
    	
        return hasInternetKey;
    }    

// Get Product ID function
//===================================================================================	
    public String getProductID() { 
    	// The product id is the app identifier with ".ceunlock" appended. Each call also pushes
    	// the id to native code, so every caller resends it.
    	String productID = bfgUtils.getAppIdentifier() + ".ceunlock";
    	nativeGetProductID(productID);
    	return productID;
    }

// On Start
//===================================================================================
	@Override
	protected void onStart() {
		super.onStart();
		
		StoreName = bfgPurchase.sharedInstance().getAppstoreName();
		
		try {
			// Short-circuit evaluation means startUsingService is called only when the device is
			// online.
			if (hasInternet() && bfgPurchase.sharedInstance().startUsingService()){
                            // Only the "amazon" store marks billing available here; other stores
                            // wait for notification_purchase_initialization_succeded.
                            if (StoreName.equalsIgnoreCase("amazon")) {
                                    mBillingAvailable = true;
                                    aproductID = true;
                                    // aproductID is set optimistically and then cleared if the
                                    // product-information request is refused.
                                    if (!bfgPurchase.sharedInstance().acquireProductInformation(getProductID())) {
                                            aproductID = false;
                                    }
                            }

                        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
// Unlock POPUP function
//===================================================================================
	public static void unlock () throws InterruptedException{
	    	
		_Instance.hasInternet();
		
		// A real purchase needs billing, product information and a reachability status above 0.
		// Any other case goes to the branch that either ends the purchase or shows "not allowed".
		if (_Instance.mBillingAvailable == true && _Instance.aproductID && bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() > 0)
		{
			_Instance.runOnUiThread(new Runnable() {
						
		    	public void run() {
		    		
		    		// Marked first so that the purchase screen taking focus does not pause the
		    		// engine.
		    		_Instance.ActivityWillBeShown = true;
		    		
	    			if (bfgPurchase.sharedInstance().canStartPurchase(_Instance.getProductID()) == true)
	    			{
                                    bfgPurchase.sharedInstance().beginPurchase(_Instance.getProductID());
                                }
	    			else if (VersionHelper.z_sharedInstance.getGameVersion() == 1)
	    			{
	    				_Instance.runOnUiThread(new Runnable() {
							
	    					public void run() {
	    						AlertDialog alertDialog = new AlertDialog.Builder(_Instance).create();
	    						alertDialog.setMessage("Purchase failed.");
	    						alertDialog.setButton(_Instance.getResources().getText(android.R.string.ok),
	    								new DialogInterface.OnClickListener() {
	    					        public void onClick(DialogInterface dialog, int which) {
	    					        	// For the alert paths, native code learns the purchase has
	    					        	// ended only when OK is tapped.
	    					        	_Instance.nativePurchaseEnded();
	    					        	return;
	    					        } });
	    						alertDialog.show();
	  			            }
	  		            });
	    			}
				    else{
				    	_Instance.nativePurchaseEnded();
				    }
				}
			});
			
		}else{
			
			_Instance.ActivityWillBeShown = true;
			
			_Instance.runOnUiThread(new Runnable() {
				public void run() {
					
				    // With no connection, the flow simply ends. With a connection but no billing
				    // or product, the user sees "In-app purchases are not allowed." and the flow
				    // ends on OK.
				    if(bfgManager.sharedInstance().checkForInternetConnection(false) == false){
				    	_Instance.nativePurchaseEnded();
				    }else{
                                    	    	AlertDialog alertDialog = new AlertDialog.Builder(_Instance).create();
                                                alertDialog.setMessage("In-app purchases are not allowed.");
                                                alertDialog.setButton(_Instance.getResources().getText(android.R.string.ok),
                                                                        new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                                _Instance.nativePurchaseEnded();
                                                        	return;
                                                        } });
                                                alertDialog.show();
				    }
							}
		            });
			
		}
	}
    
// On Activity Results
//===================================================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 	 	// It handles all of the callbacks from billing-related service requests.
    		if (requestCode == 1001){
	    		// Request code 1001 only hides the soft keyboard on the UI thread; every other
	    		// result goes to the purchase library.
	    		_Instance.runOnUiThread(new Runnable() {
	    			public void run() {
	    				
	    				Log.d("HoEngine1", "onActivityResult email draft");
                                	hideKeyboardDraft();
	    			}
                        });
	    	} else {
		    	// Pass on the activity result to the helper for handling
		 	 	boolean handled = bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);
		 	 	if (!handled) {
		 	 	    Log.d("HoEngine", "Purchase manager didn't handle the activity result. Handle it yourself.");
		 	 	}
			}
    }

//   Player pause game and return to the main menu
// ===================================================================================
	public void notification_main_menu_request(NSNotification aNotification) {
		nativeMainMenuRequested();
	}
	
//   start purchase
// ===================================================================================		
	public void notification_purchase_started(NSNotification aNotification) {
		
	}
	
//   end purchase
// ===================================================================================		
	public void notification_purchase_canceled(NSNotification aNotification) {
	    // A cancelled purchase only ends the native purchase flow and leaves the unlock state
	    // alone.
	    nativePurchaseEnded();
	}

	public void notification_purchase_restore_canceled(NSNotification aNotification){
        nativePurchaseEnded();
	}

//   end purchase
// ===================================================================================		
	public void notification_purchase_failed(NSNotification aNotification) {
		
	    // On the "google" store a failure alert is shown and native code is told on OK; other
	    // stores end immediately.
	    if (StoreName.equalsIgnoreCase("google")){
		    _Instance.runOnUiThread(new Runnable() {
					
					public void run() {
						
						AlertDialog alertDialog = new AlertDialog.Builder(_Instance).create();
						alertDialog.setMessage("Purchase failed.");
						alertDialog.setButton(_Instance.getResources().getText(android.R.string.ok),
								new DialogInterface.OnClickListener() {
					        @Override
							public void onClick(DialogInterface dialog, int which) {
					        	MainActivity.this.nativePurchaseEnded();
					        	return;
					        } });
						alertDialog.show();
		            }
		            });
		
	    }else{
	        nativePurchaseEnded();
	    }
	}
	
//   sucsessful purchase
// ===================================================================================
	public void notification_purchase_succeded(NSNotification aNotification) {
            
        // The file is written and then read back, so UnlockFile holds what is actually stored.
        wtf.write("unlocked", unlockFilePath);

        UnlockFile = wtf.ReadFromfile(unlockFilePath);
        
    	try {
            	nativePurchaseSuccessful();
				nativePurchaseEnded();
                    }catch(Exception e){
        		e.printStackTrace();
	        	Log.d("HoEngine", "Exception in signal ended");
                    }
	    
        // isUnlockedJava recomputes the flag from isFull and UnlockFile. If the read-back text
        // lacks "unlocked" and the version is not full, the flag goes back to false and native
        // code receives 0.
        VersionHelper.sharedInstance().Unlocked = true;
        isUnlockedJava();
        
        try{
                // Purchase reporting failures are logged only and do not undo the unlock.
                PelrorixReporting.sharedInstance().reportPurchase();
	    }catch(Exception e){
                Log.d("HoEngine", "Exception reportPurchase");
	    }
	}
	
	public void notification_purchase_initialization_succeded(NSNotification aNotification) {
	    // The non-amazon path to billing: the service reports itself ready, then product
	    // information is requested for the unlock id.
	    mBillingAvailable = true;
	    
	    try {
	    	if(!bfgPurchase.sharedInstance().acquireProductInformation(getProductID())) {
	    		aproductID = false;
	    	}
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	Log.d("HoEngine", "exception in product: "); 
	    }
   }
	
	public void notification_purchase_initialization_failed(NSNotification aNotification) {
		mBillingAvailable = false;
	}
	
    public void notification_askuser(NSNotification aNotification) {
        // The ask-user step is completed at once for the unlock product, without showing a prompt.
        bfgPurchase.sharedInstance().completePurchase(getProductID());
    }
	
    public void notification_rating_opened(NSNotification aNotification){
    
    }

    public void notification_rating_closed(NSNotification aNotification){
        // Closing the rating alert is logged as a cancel, ActivityWillBeShown is set, and the soft
        // keyboard is hidden.
        bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
        _Instance.ActivityWillBeShown = true;
        hideKeyboardDraft();
    }
    
    public void notification_playHeaven_loaded(NSNotification aNotification){
        _Instance.ActivityWillBeShown = false;
	}
    
    /**
     * Restoring is attempted at most once per activity instance, on the first product information
     * received while locked.
     */
    public boolean RestoreNeeded = true;
    
	public void notification_productinformation(NSNotification aNotification) {
            aproductID = true;
        
            // Example: a locked game that receives product information twice calls restorePurchase
            // only on the first notification.
            if (VersionHelper.sharedInstance().Unlocked == false && RestoreNeeded)
            {
                bfgPurchase.sharedInstance().restorePurchase(getProductID());
                RestoreNeeded = false;
            }

            // Price and currency are cached in static fields. Missing keys leave them null, and a
            // non-String value would throw ClassCastException.
            Hashtable<String, Object> pinfo = bfgPurchase.sharedInstance().productInformation(getProductID());
            if (pinfo != null){
                String price = (String) pinfo.get("price");
                String currency = (String) pinfo.get("currency");

                _ProductPrice = price;
                _ProductCurrency = currency;
            }
	}
	
	public void notification_productinformation_failed(NSNotification aNotification) {
		aproductID = false;
	}
	
	public void notification_purchase_restored(NSNotification aNotification) {
	    // Restore follows the success path, but the unlocked flag comes only from isUnlockedJava
	    // reading the re-read file.
	    wtf.write("unlocked", unlockFilePath);

        UnlockFile = wtf.ReadFromfile(unlockFilePath);
        
        isUnlockedJava();
    	nativePurchaseSuccessful();

    	try {
			// Only the end signal is guarded; an exception from nativePurchaseSuccessful would
			// propagate.
			nativePurchaseEnded();
    	}catch(Exception e){
    		e.printStackTrace();
        	Log.d("HoEngine", "Exception in notification_purchase_succeded");
        }
	}
	
	public void notification_purchase_restore_failed(NSNotification aNotification) {
	}
	
// Override Key Down Function
//===================================================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
        // Auto-repeated key-downs go straight to the platform and never reach the engine.
        if (event.getRepeatCount() > 0)
            return super.onKeyDown(keyCode, event);

        int unicodeChar = event.getUnicodeChar();
        int	SInt = 50;

        // Every first press is sent to native code with the constant 50 as the third argument.
        MainActivity.AndroidKey(keyCode, unicodeChar, SInt);
        
        // System keys other than back, such as volume, also go to the platform.
        return (event.isSystem() && keyCode != KeyEvent.KEYCODE_BACK) ? super.onKeyDown(keyCode, event) : true;
    }
    
// Override Key Up Function
//===================================================================================
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events are not sent to native code.
        return super.onKeyUp(keyCode, event);
    }
    
// Acceleration change
//===================================================================================
    private SensorManager sensorManager;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The display rotation decides how the axes are remapped before the values reach
            // native code.
            int rotation = _Instance.getWindowManager().getDefaultDisplay().getRotation();
            
			if (rotation == Surface.ROTATION_90) 
			{
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				nativeAcc(x,y,z);
	        }
			else if (rotation == Surface.ROTATION_270) 
			{
				// At ROTATION_270 all three axes are negated; for example (1, 2, 9.8) becomes (-1,
				// -2, -9.8). At ROTATION_90 the raw values are sent.
				float x = event.values[0]*-1;
				float y = event.values[1]*-1;
				float z = event.values[2]*-1;

				nativeAcc(x,y,z);
	        }
            
			// Only the "google" store forwards the two portrait rotations; other stores send
			// nothing for 0 and 180.
			if (_Instance.StoreName.equalsIgnoreCase("google")) {
				if (rotation == Surface.ROTATION_180) 
				{
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];

					// Swap axes for portrait rotation
					float tmp = x;
					x = y;
					y = -tmp;
	
					// Worked example: values (2, 4, 10) swap to x=4, y=-2, then scale by 0.35 to
					// (1.4, -0.7, 3.5). ROTATION_0 sends this, and ROTATION_180 sends its negation
					// (-1.4, 0.7, -3.5).
					x = x*0.35f;
					y = y*0.35f;
					z = z*0.35f;
	
					nativeAcc(-x,-y,-z);
		        }else if (rotation == Surface.ROTATION_0) 
				{
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];

					// Swap axes for portrait rotation
					float tmp = x;
					x = y;
					y = -tmp;
	
					x = x*0.35f;
					y = y*0.35f;
					z = z*0.35f;
	
					nativeAcc(x,y,z);
		        }
			}		
	    }
	}
	
	public void accInit (){
		// Called from onCreate and from startAccStatic; each call registers this listener for the
		// default accelerometer at the normal delay.
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this,
        		sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void stopAcc (){
		
		try{
	        // Runs only if accInit has set a manager. It unregisters this listener from all
	        // sensors and hands orientation back to the sensor.
	        if(sensorManager != null)
	        {
	            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	            // Unregister the listener   
	            sensorManager.unregisterListener(this);
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR );
	        }
		}catch(Exception e){
			Log.d("HoEngine", "exception stopAcc stopAcc stopAcc");
		}
	}
	
	public static void startAccStatic() {
		// Static bridge for callers without an instance; it depends on _Instance having been set.
		_Instance.accInit();
	}
	
	public static void stopAccStatic() {
		_Instance.stopAcc();
	}
    
// Set and unlock screen orientation functions
//===================================================================================
    static boolean runOnce = false;

    public static void lockScreenOrientation() {
	    if (!runOnce) {
            int rotation = _Instance.getWindowManager().getDefaultDisplay().getRotation();
	        // On "google", rotations 90 and 0 map to landscape and 270 and 180 to reverse
	        // landscape. On "amazon", 90 maps to reverse landscape and 270 to landscape. Any other
	        // case requests nothing but still sets runOnce.
	        if (_Instance.StoreName.equalsIgnoreCase("google")) {
	            if (rotation == Surface.ROTATION_90) {
	            	_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
	            }else if (rotation == Surface.ROTATION_270) {
	                _Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
	            }else if (rotation == Surface.ROTATION_180) {
	                _Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
	            }else if (rotation == Surface.ROTATION_0) {
	                _Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
	            }
	        } else if (_Instance.StoreName.equalsIgnoreCase("amazon")) {
	            if (rotation == Surface.ROTATION_90) {
	            	_Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
	            }else if (rotation == Surface.ROTATION_270) {
	                _Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
	            }
	        }
            runOnce = true;
        }
    }
    
    public static void unlockScreenOrientation() {
        if (runOnce) {
            // Unlocking returns to sensor-driven landscape and re-arms the lock.
            _Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            runOnce = false;
        }
    }
    
// Get String from resource by name
//===================================================================================
    private String getStringResourceByName(String aString){
    	  String packageName = getPackageName();
    	  // getIdentifier returns 0 for an unknown name, and getString(0) then throws
    	  // Resources.NotFoundException, so each name passed in must exist as a string resource.
    	  int resId = getResources().getIdentifier(aString, "string", packageName);
    	  return getString(resId);
    }
    
// KeyboardTextField
//===================================================================================
    public void KeyboardTextField(final int reqId){
	    	
    	// reqId 0 asks for a profile name and 1 for a pet name; any other value does nothing. Both
    	// dialogs cannot be cancelled by back, limit input to 12 characters, and send the text to
    	// nativeProfileName.
    	if (reqId == 0){
			
	        final String title = getStringResourceByName("profile_title");
	        final String createP = getStringResourceByName("profile_confirm");
	        final String cancel = getStringResourceByName("profile_cancel");
	        
	        _Instance.ActivityWillBeShown = true;
	        
			_Instance.runOnUiThread(new Runnable() {
	
				public void run() {
	
					AlertDialog.Builder alert = new AlertDialog.Builder(_Instance);
					alert.setCancelable(false);
					alert.setTitle(title);
					final EditText input = new EditText(_Instance);
					input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					// The postal-address variation is ORed onto the text class set on the line
					// above.
					input.setInputType(input.getInputType() | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
					
					alert.setView(input);
					alert.setPositiveButton(createP, new DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog, int whichButton) {
							String inputText = input.getText().toString();
							// An empty profile name becomes "Player"; cancelling only hides the
							// keyboard and sends nothing to native code.
							if (inputText.isEmpty()) {
								inputText = "Player";
							}
							nativeProfileName(inputText);
							
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
					});
					alert.setNegativeButton(cancel,new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog,int whichButton) {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
					});
	
					alert.show();
				}
			});
		} else if (reqId == 1){
	        final String title = getStringResourceByName("pet_title");
	        final String createP = getStringResourceByName("pet_confirm");
	        final String cancel = getStringResourceByName("profile_cancel");
	        final String defaultPetName = getStringResourceByName("default_pet_title");
	        
	        _Instance.ActivityWillBeShown = true;
	        
			_Instance.runOnUiThread(new Runnable() {
	
				public void run() {
	
					AlertDialog.Builder alert = new AlertDialog.Builder(_Instance);
					alert.setCancelable(false);
					alert.setTitle(title);
					final EditText input = new EditText(_Instance);
					input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					input.setInputType(input.getInputType() | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
					
					alert.setView(input);
					alert.setPositiveButton(createP, new DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog, int whichButton) {
							String inputText = input.getText().toString();
							// An empty pet name becomes "Lilly"; the pet dialog reuses the profile
							// cancel label.
							if (inputText.isEmpty()) {
								inputText = "Lilly";
							}
							nativeProfileName(inputText);
							
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
					});
					
					alert.setNegativeButton(cancel,new DialogInterface.OnClickListener() {
					
						public void onClick(DialogInterface dialog,int whichButton) {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
					});
	
					alert.show();
				}
			});
		}
    }
    
    public void hideKeyboardDraft(){
        // Sets the window's soft-input mode so the keyboard stays hidden; used after result code
        // 1001 and after the rating alert closes.
        _Instance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    public void setAutoOrientationEnabled() {
        // Either value of the preference leads to SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
        boolean prefLandscape = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("fix_orientation_to_landscape", false);
        if (prefLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }
}
