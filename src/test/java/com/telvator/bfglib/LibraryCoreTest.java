/*
 * Tests bfglib's notification center, settings store and bfgUtils helpers directly. Observer
 * records each delivery as name:notification into received, and runs the notification's object
 * when it is a Runnable. That lets a test change registrations or throw from inside dispatch, and
 * then compare received with the expected delivery order.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrorix.engine.android.GameHarness;
import com.standin.host.GameStart;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class LibraryCoreTest
{
	private final List<String> received = new ArrayList<String>();

	@Before
	public void freshProcess()
	{
		GameHarness.freshProcess();
	}

	/**
	 * Non-static so it can append to this test's received list; got is public because the center
	 * calls it by name.
	 */
	public class Observer
	{
		final String name;

		Observer(String name)
		{
			this.name = name;
		}

		public void got(NSNotification notification)
		{
			received.add(name + ":" + notification.getName());
			// Runs after the entry is added, so the Runnable can tell from received.size() which
			// delivery it is inside.
			if(notification.getObject() instanceof Runnable)
				((Runnable) notification.getObject()).run();
		}
	}

	private void post(String name, Object object)
	{
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, object), 0);
	}

	@Test
	public void observersAddedAndRemovedDuringDispatch()
	{
		final NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		final Observer first = new Observer("first");
		final Observer second = new Observer("second");
		final Observer third = new Observer("third");
		center.addObserver(first, "got", "change", null);
		center.addObserver(second, "got", "change", null);
		// The Runnable acts during the first delivery (size 1) by removing second and adding
		// third. second still gets this post and third does not, so dispatch uses the observers
		// registered when the post began; the next post reaches first and third.
		post("change", new Runnable() {
			public void run() {
				if(received.size() == 1)
				{
					center.removeObserver(second);
					center.addObserver(third, "got", "change", null);
				}
			}
		});
		post("change", null);
		assertEquals(Arrays.asList("first:change", "second:change", "first:change", "third:change"), received);
	}

	@Test
	public void removalByNameAndFailingObservers()
	{
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		Observer observer = new Observer("o");
		center.addObserver(observer, "got", "one", null);
		center.addObserver(observer, "got", "two", null);
		center.addObserver(new Observer("failing"), "got", "two", null);
		center.addObserver(new Observer("after"), "got", "two", null);
		// Removing by name drops only that one registration, so o still gets two.
		center.removeObserver(observer, "one", null);
		post("one", null);
		// Throws inside the failing observer, at size 2 after o:two and failing:two; after still
		// receives, so one observer's exception neither stops dispatch nor reaches post.
		post("two", new Runnable() {
			public void run() {
				if(received.size() == 2)
					throw new IllegalStateException("handler fails");
			}
		});
		assertEquals(Arrays.asList("o:two", "failing:two", "after:two"), received);

		// A 500 ms delay delivers nothing until the clock moves 500 ms, then all three observers
		// of two run; with a null object none of them throws.
		center.postNotification(NSNotification.notificationWithName("two", null), 500);
		assertEquals(3, received.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(6, received.size());
	}

	@Test
	public void settingsFromTheGameSurviveARestart()
	{
		GameStart.launch();
		Observer observer = new Observer("settings");
		NSNotificationCenter.defaultCenter().addObserver(observer, "got", "NOTIFICATION_BFGSETTING_CHANGED", null);
		bfgSettings.set("count", "5");
		bfgSettings.set("ratio", 2.5);
		bfgSettings.set("flag", "TRUE");
		bfgSettings.set("words", new Vector<String>(Arrays.asList("a", "b")));
		assertEquals(Arrays.asList("settings:NOTIFICATION_BFGSETTING_CHANGED", "settings:NOTIFICATION_BFGSETTING_CHANGED",
				"settings:NOTIFICATION_BFGSETTING_CHANGED", "settings:NOTIFICATION_BFGSETTING_CHANGED"), received);
		// Typed getters convert stored strings: "5" reads as 5 or 5L, and "TRUE" as true.
		assertEquals(5, bfgSettings.getInteger("count", 0));
		assertEquals(5L, bfgSettings.getLong("count", 0));
		assertEquals(2.5, bfgSettings.getDouble("ratio", 0), 0);
		assertTrue(bfgSettings.getBoolean("flag", false));
		// Setting null removes the key, so the getter falls back to its default.
		bfgSettings.set("ratio", null);
		assertEquals("none", bfgSettings.getString("ratio", "none"));
		bfgSettings.write();

		GameHarness.freshProcess();
		// Only initialize runs, with no launch: stored values come back from the write above, and
		// library defaults are filled in alongside them.
		bfgSettings.initialize();
		assertEquals(5, bfgSettings.getInteger("count", 0));
		assertEquals(Arrays.asList("a", "b"), bfgSettings.getStringVector("words", null));
		assertNull(bfgSettings.get("ratio"));
		assertEquals("kopelrorix-quest-android", ((Hashtable<?, ?>) bfgSettings.get("kochava")).get("app_id"));
	}

	@Test
	public void defaultsNeverOverrideAStoredValue()
	{
		bfgSettings.initialize();
		bfgSettings.set("review_url", "market://details?id=mine");
		bfgSettings.write();
		GameHarness.freshProcess();
		GameStart.launch();
		// A stored value wins over the default for the same key, while default tables with no
		// stored copy are still filled in.
		assertEquals("market://details?id=mine", bfgSettings.getString("review_url", null));
		assertEquals("1.0", ((Hashtable<?, ?>) bfgSettings.get("kontagent")).get("app_version"));
	}

	@Test
	public void readBooleanFromDictionaryCases()
	{
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("bool", Boolean.TRUE);
		table.put("zero", 0);
		table.put("half", 0.5);
		table.put("yes", "True");
		table.put("one", "1");
		table.put("no", "yes");
		table.put("other", new Vector<String>());
		assertTrue(bfgUtils.readBooleanFromDictionary(table, "bool", false));
		// Numbers count as true when non-zero, so 0 is false and 0.5 is true; strings such as True
		// or 1 are true, but "yes" is false even with a true default.
		assertFalse(bfgUtils.readBooleanFromDictionary(table, "zero", true));
		assertTrue(bfgUtils.readBooleanFromDictionary(table, "half", false));
		assertTrue(bfgUtils.readBooleanFromDictionary(table, "yes", false));
		assertTrue(bfgUtils.readBooleanFromDictionary(table, "one", false));
		assertFalse(bfgUtils.readBooleanFromDictionary(table, "no", true));
		assertTrue(bfgUtils.readBooleanFromDictionary(table, "other", true));
		assertFalse(bfgUtils.readBooleanFromDictionary(table, "missing", false));
	}

	@Test
	public void isDateEnabledBounds()
	{
		bfgSettings.initialize();
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String past = utc.format(new Date(System.currentTimeMillis() - 3600000));
		String future = utc.format(new Date(System.currentTimeMillis() + 3600000));
		// Bounds are UTC text in yyyy-MM-dd HH:mm:ss form: the range is enabled when now is past
		// the start and before the end, a null bound is open, and text that does not parse also
		// leaves it enabled.
		assertTrue(bfgUtils.isDateEnabled(past, future));
		assertFalse(bfgUtils.isDateEnabled(future, null));
		assertFalse(bfgUtils.isDateEnabled(null, past));
		assertTrue(bfgUtils.isDateEnabled(null, null));
		assertTrue(bfgUtils.isDateEnabled("someday", "2026-13"));

		bfgSettings.set("time_manager_delta", 2 * 3600000L);
		// Clearing the time manager lets the next use pick up the two-hour delta (7,200,000 ms). A
		// start one hour ago then reads as not reached, so the adjusted clock runs behind real
		// time.
		GameHarness.set(bfgTimeManager.class, "z_sharedInstance", null);
		assertFalse(bfgUtils.isDateEnabled(past, null));
	}
}
