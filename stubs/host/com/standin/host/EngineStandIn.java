/*
 * Stand-in for the game's native engine (the C++ library that MainActivity loads), which is not
 * in this repo and is not rebuilt. It is a Robolectric shadow of MainActivity: each native call
 * is recorded and printed as one line, e.g. "engine: nativeProfileName(Player)".
 */
package com.standin.host;

import android.content.res.AssetManager;

import com.pelrorix.engine.android.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@Implements(MainActivity.class)
public class EngineStandIn extends ShadowActivity
{
	public static final List<String> calls = new ArrayList<String>();

	private static void record(String call)
	{
		calls.add(call);
		System.out.println("engine: " + call);
	}

	@Implementation
	protected void nativeAssetMain(AssetManager assetManager) { record("nativeAssetMain"); }

	@Implementation
	protected void nativeInitApp() { record("nativeInitApp()"); }

	@Implementation
	protected void nativeResume() { record("nativeResume()"); }

	@Implementation
	protected void nativePause() { record("nativePause()"); }

	@Implementation
	protected void nativeAcc(float x, float y, float z) { record("nativeAcc(" + x + "," + y + "," + z + ")"); }

	@Implementation
	protected void nativeInternetConnection(int internetValue) { record("nativeInternetConnection(" + internetValue + ")"); }

	@Implementation
	protected void nativeGetProductID(String productID) { record("nativeGetProductID(" + productID + ")"); }

	@Implementation
	protected void nativeIsUnlocked(int isUnlocked) { record("nativeIsUnlocked(" + isUnlocked + ")"); }

	@Implementation
	protected void nativePurchaseEnded() { record("nativePurchaseEnded()"); }

	@Implementation
	protected void nativePurchaseSuccessful() { record("nativePurchaseSuccessful()"); }

	@Implementation
	protected void restoreLockedResources() { record("restoreLockedResources()"); }

	@Implementation
	protected void nativeProfileName(String profileText) { record("nativeProfileName(" + profileText + ")"); }

	@Implementation
	protected void nativeMainMenuRequested() { record("nativeMainMenuRequested()"); }

	@Implementation
	protected void nativeObbAvailable(int obbAvail) { record("nativeObbAvailable(" + obbAvail + ")"); }

	@Implementation
	protected static void AndroidKey(int mKey, int fInt, int SInt) { record("AndroidKey(" + mKey + "," + fInt + "," + SInt + ")"); }
}
