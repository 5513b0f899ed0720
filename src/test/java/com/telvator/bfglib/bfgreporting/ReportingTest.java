/*
 * Checks what bfgKochava and bfgKontagent send by reading back the lines logged under the Kochava
 * and Kontagent tags. Some tests go through a full GameStart.launch(). Others load only the
 * settings and post the startup notification by hand, which controls when the tracker may start.
 */
package com.telvator.bfglib.bfgreporting;

import static com.pelrorix.engine.android.GameHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrorix.engine.android.GameHarness;
import com.pelrorix.engine.android.MainActivity;
import com.standin.host.GameStart;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest
{
	@Before
	public void freshProcess()
	{
		GameHarness.freshProcess();
	}

	/** The settings are in place, but the startup notification has not been posted yet. */
	private void settingsOnly()
	{
		bfgSettings.initialize();
		bfgSettings.loadDefaultFile("bfg_default_settings");
	}

	private void startupSettingsUpdated()
	{
		// Posts the notification that settingsOnly leaves out; the Kochava test waits for it
		// before anything is logged.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null), 0);
	}

	/** The line that the Kontagent stand-in logs for a custom event, with params put in this order. */
	private String customEvent(String name, String... params)
	{
		Hashtable<String, String> table = new Hashtable<String, String>();
		// The text comes from Hashtable.toString, so the pair order follows the table's hashing,
		// not the order given. An odd number of params throws at the last key.
		for(int i = 0; i < params.length; i += 2)
			table.put(params[i], params[i + 1]);
		return "customEvent " + name + " " + table;
	}

	@Test
	public void kochavaInstallOpenAndIdentityFromTheGame()
	{
		GameStart.launch();
		// The BFGUDID setting read after the launch must match the identity that Kochava was
		// given.
		assertEquals(Arrays.asList("tracker", "event bfginstall bfginstall",
				"linkIdentity {BFGUDID=" + bfgSettings.getString("BFGUDID", null) + "}", "event open open"), logged("Kochava"));
	}

	@Test
	public void kochavaQueuesUntilTheTrackerExistsAndInstallsOnce()
	{
		settingsOnly();
		bfgKochava.initialize();
		bfgKochava.sharedInstance().sendEvent("level", "3");
		assertTrue(logged("Kochava").isEmpty());
		startupSettingsUpdated();
		assertEquals(Arrays.asList("tracker", "event bfginstall bfginstall", "event level 3"), logged("Kochava"));

		// Clearing the singleton field forces a new instance. Since lastIndexOf is still 1, the
		// second initialize logged no second bfginstall.
		GameHarness.set(bfgKochava.class, "z_sharedInstance", null);
		bfgKochava.initialize();
		startupSettingsUpdated();
		assertEquals(1, logged("Kochava").lastIndexOf("event bfginstall bfginstall"));

		// Even after destroy, sharedInstance accepts an event, which is logged once the
		// notification is posted again.
		bfgKochava.destroy();
		bfgKochava.sharedInstance().sendEvent("level", "4");
		startupSettingsUpdated();
		assertTrue(logged("Kochava").contains("event level 4"));
	}

	@Test
	public void kontagentSessionsFromTheGame()
	{
		ActivityController<MainActivity> game = GameStart.launch();
		String udid = bfgSettings.getString("BFGUDID", null);
		List<String> calls = logged("Kontagent");
		// A start logs setCustomId with the BFGUDID, then start, then device information whose
		// text ends in v_maj=1.0.
		assertEquals(Arrays.asList("setCustomId " + udid, "start"), calls.subList(0, 2));
		assertTrue(calls.get(2).startsWith("sendDeviceInformation {data={"));
		assertTrue(calls.get(2).contains("\"bfgudid\":\"" + udid + "\""));
		assertTrue(calls.get(2).endsWith("v_maj=1.0}"));
		assertTrue(calls.containsAll(Arrays.asList(customEvent("session_start"), customEvent("session_resume"))));

		game.pause();
		calls = logged("Kontagent");
		assertTrue(calls.subList(3, calls.size()).contains("stop"));
		assertTrue(calls.contains(customEvent("session_pause")));
		int paused = calls.size();
		game.resume();
		calls = logged("Kontagent");
		// Resume repeats the start sequence from the index paused, with session_resume right after
		// the device information.
		assertEquals(Arrays.asList("setCustomId " + udid, "start"), calls.subList(paused, paused + 2));
		assertTrue(calls.get(paused + 2).startsWith("sendDeviceInformation {data={"));
		assertEquals(customEvent("session_resume"), calls.get(paused + 3));

		bfgRating.sharedInstance().mainMenuRateApp();
		game.pause().stop().destroy();
		calls = logged("Kontagent");
		// Calling mainMenuRateApp before the activity is destroyed makes session_end name rate as
		// its end_event.
		assertTrue(calls.get(calls.size() - 1).startsWith("customEvent session_end {data={"));
		assertTrue(calls.get(calls.size() - 1).contains("\"end_event\":\"rate\""));
	}

	@Test
	public void customEventRules()
	{
		GameStart.launch();
		// Neither the event with a null name nor the one whose data holds 1960 characters is
		// logged, so only the last three lines are checked.
		bfgKontagent.logCustomEvent(null, 1, null, null, null, null, null);
		Hashtable<String, Object> large = new Hashtable<String, Object>();
		large.put("text", new String(new char[1960]).replace('\0', 'x'));
		bfgKontagent.logCustomEvent("large", null, null, null, null, null, large);
		bfgKontagent.logCustomEvent("level", 2, 256, null, null, null, null);
		bfgKontagent.logCustomEvent("details", null, 7, "0123456789012345678901234567890123456789", null, null, null);
		bfgKontagent.logCustomEvent("gaps", null, null, null, null, "third", null);

		List<String> calls = logged("Kontagent");
		List<String> sent = calls.subList(calls.size() - 3, calls.size());
		// l=256 is sent as 0, a 40-character string is cut to its first 32, and string fields left
		// null before st3 go out empty.
		assertEquals(Arrays.asList(customEvent("level", "v", "2", "l", "0"),
				customEvent("details", "l", "7", "st1", "01234567890123456789012345678901"),
				customEvent("gaps", "st1", "", "st2", "", "st3", "third")), sent);
		// The line before the three is the launch's session_resume, which shows the first two
		// calls logged nothing.
		assertTrue(calls.get(calls.size() - 4).startsWith("customEvent session_resume"));
	}

	@Test
	public void noCustomEventWithoutABFGUDID()
	{
		settingsOnly();
		bfgKontagent.initialize();
		// Without a launch, events with or without data log nothing.
		bfgKontagent.logCustomEvent("early", null, null, null, null, null, null);
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("power_up", "fire");
		bfgKontagent.logCustomEvent("early", null, null, null, null, null, data);
		assertTrue(logged("Kontagent").isEmpty());
	}
}
