/*
 * Gives every test the same starting point and a set of shared probes. freshProcess puts the
 * static fields of the bfglib singletons, the two activities, AppStore and EngineStandIn back to
 * their starting values. Tests then drive the app on Robolectric's main looper with idle and
 * change connectivity with setOnline. They read results through engine, which filters
 * EngineStandIn.calls, and through logged, which reads ShadowLog by tag.
 */
package com.pelrorix.engine.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.standin.host.EngineStandIn;
import com.standin.store.AppStore;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgKochava;
import com.telvator.bfglib.bfgreporting.bfgKontagent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** Robolectric keeps static state between tests; this gives each test a fresh process. */
public class GameHarness
{
	/**
	 * Each name passed to set must be a static field declared on that exact class, or the test
	 * fails at once; the base context is pointed at this test's application.
	 */
	public static void freshProcess()
	{
		set(NSNotificationCenter.class, "z_defaultCenter", null);
		set(bfgManager.class, "z_sharedInstance", null);
		set(bfgManager.class, "z_initialized", false);
		set(bfgManager.class, "z_brandingShown", false);
		set(bfgManager.class, "z_baseContext", RuntimeEnvironment.getApplication());
		set(bfgSettings.class, "sharedInstance", null);
		set(bfgRating.class, "z_sharedInstance", null);
		set(bfgRating.class, "RATINGS_PROMPT_OPEN", false);
		set(bfgTimeManager.class, "z_sharedInstance", null);
		set(bfgKochava.class, "z_sharedInstance", null);
		set(bfgKochava.class, "eventQueue", new LinkedBlockingQueue<Object>());
		set(bfgKontagent.class, "z_sharedInstance", null);
		set(bfgReachability.class, "z_sharedInstance", null);
		set(bfgPurchase.class, "z_sharedInstance", null);
		SplashActivity.SplashStarted = false;
		MainActivity.runOnce = false;
		AppStore.reset();
		EngineStandIn.calls.clear();
	}

	/**
	 * getDeclaredField skips inherited fields, and the null target only works for static ones; a
	 * missing or inaccessible field becomes an AssertionError carrying the cause.
	 */
	public static void set(Class<?> owner, String name, Object value)
	{
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void idle()
	{
		// Runs tasks that are already due without moving the clock, so work posted by clicks or
		// callbacks has run before an assertion; delayed tasks need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void setOnline(boolean online)
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline here means no active network at all, not a disconnected one.
		shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** What the engine stand-in received, of the calls whose text starts with prefix. */
	public static List<String> engine(String prefix)
	{
		List<String> found = new ArrayList<String>();
		// Keeps the recorded order and any duplicates, so tests can compare whole sequences.
		for(String call : EngineStandIn.calls)
			if(call.startsWith(prefix))
				found.add(call);
		return found;
	}

	/** What an analytics stand-in logged, without its app id or API key. */
	public static List<String> logged(String tag)
	{
		List<String> found = new ArrayList<String>();
		// Cuts through the first space; with no space indexOf gives -1 and the message stays
		// whole, so "k1 customEvent x {}" becomes "customEvent x {}".
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			found.add(item.msg.substring(item.msg.indexOf(' ') + 1));
		return found;
	}
}
