/*
 * Holds per-build settings for an Android game (store version, public key, package name, splash
 * resource, share names) behind one process-wide instance. A concrete subclass fills the protected
 * fields, and constructing it registers it as the shared instance, so one must be created before
 * sharedInstance() is called.
 */
package com.pelrorix.engine.android;

import android.app.Activity;
import android.util.Log;

public abstract class VersionHelper
{
	/**
	 * Store identifiers compared against GameVersion, as UnlockAchievemnts does.
	 */
	public static final int VERSION_GOOGLE = 1;
    public static final int VERSION_AMAZON=2;
	
	protected static VersionHelper z_sharedInstance = null;
	
	// Returns the shared instance of this object
	public static VersionHelper sharedInstance()
	{
		// Without prior construction this logs an error and still returns null, so callers receive
		// null.
		if(z_sharedInstance == null) 
			Log.e("HoEngine","VersionHelper not initialized.");
		return z_sharedInstance;
	}
	
	// Create the shared instance
	public VersionHelper()
	{
		// Each construction overwrites the shared instance, so the most recently built subclass
		// wins.
		z_sharedInstance = this;
	}
	

	protected boolean IsFull;
	protected int GameVersion;
	protected String BASE64_PUBLIC_KEY;
	protected String PackageName;
	protected int BackgroundSplashImage;
	protected String TellAFriendGameName;
	protected String TellAFriendShortGameName;
	
	public boolean Unlocked;
	
	public boolean isFull()
    {
        return this.IsFull;
    }
    public int getGameVersion()
    {
        return this.GameVersion;
    }

    public String getPublicKey()
    {
        return this.BASE64_PUBLIC_KEY;
    }

    public String getPackageName()
    {
        return this.PackageName;
    }

    public String getTellAFriendGameName()
    {
        return this.TellAFriendGameName;
    }
    public String getTellAFriendShortGameName()
    {
        return this.TellAFriendShortGameName;
    }
	
    public void setBackgroundImage(Activity act)
	{
		// Replaces the activity's entire content with the layout resource ID held in
		// BackgroundSplashImage.
		act.setContentView(BackgroundSplashImage);
	}


    public void  UnlockAchievemnts(String pref)
    {
        VersionHelper full = VersionHelper.sharedInstance();

        if(full.getGameVersion() == VERSION_AMAZON)
        {
        }
    }
}
