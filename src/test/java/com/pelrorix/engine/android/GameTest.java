/*
 * Checks MainActivity end to end under Robolectric: launch through the splash and branding
 * screens, lifecycle pauses, connectivity, accelerometer and key input, orientation locking, name
 * dialogs, library notifications and shutdown. Each test starts from GameHarness.freshProcess and
 * builds activities with Robolectric or GameStart.launch. It then asserts on what the engine
 * received through EngineStandIn.calls, on analytics lines read by tag from ShadowLog, and on
 * bfgSettings and bfgPurchase state.
 */
package com.pelrorix.engine.android;

import static com.pelrorix.engine.android.GameHarness.engine;
import static com.pelrorix.engine.android.GameHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.standin.host.EngineStandIn;
import com.standin.host.GameStart;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	private static final String PRODUCT = "com.pelrorix.engine.android.ceunlock";

	@Before
	public void freshProcess()
	{
		GameHarness.freshProcess();
	}

	@Test
	public void startShowsSplashThenBrandingThenStartsTheEngine()
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(SplashActivity.SplashStarted);
		assertTrue(splash.isFinishing());
		ViewGroup layout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Pelrorix Quest", ((TextView) layout.getChildAt(0)).getText().toString());
		Intent game = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
		assertTrue(main.mGLView instanceof DemoGLSurfaceView);
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("market://details?id=com.pelrorix.engine.android", bfgSettings.getString("review_url", null));
		// Only the first three calls are pinned, in this order; later calls may follow, but
		// nativeInitApp must not be among them yet.
		assertEquals(Arrays.asList("nativeAssetMain", "nativeInternetConnection(1)", "nativeIsUnlocked(0)"), EngineStandIn.calls.subList(0, 3));
		assertTrue(engine("nativeInitApp").isEmpty());

		Intent branding = shadowOf(main).getNextStartedActivity();
		assertEquals(bfgBrandingViewController.class.getName(), branding.getComponent().getClassName());
		bfgBrandingViewController screen = Robolectric.buildActivity(bfgBrandingViewController.class, branding).setup().get();
		// idleFor moves the clock three seconds and runs the delayed work, so the branding
		// screen's timed close fires; only then does the engine get nativeInitApp, exactly once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("nativeInitApp()"), engine("nativeInitApp"));
	}

	@Test
	public void withoutTheSplashTheUserIsSentToIt()
	{
		MainActivity main = GameStart.launch().get();
		// After onLowMemory the splash flag must read false, which is what makes a newly created
		// MainActivity treat the splash as never shown.
		main.onLowMemory();
		assertFalse(SplashActivity.SplashStarted);
		// Only create() runs, so both the redirect to SplashActivity and the finish must happen
		// inside onCreate.
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(SplashActivity.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
		assertTrue(restored.isFinishing());

		main.restartApp();
		assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void pauseAndResumeReachEngineReportingBillingAndSettings()
	{
		ActivityController<MainActivity> game = GameStart.launch();
		MainActivity main = game.get();
		bfgSettings.set("saved_on_pause", "yes");
		assertTrue(bfgPurchase.sharedInstance().canStartPurchase(PRODUCT));

		game.pause();
		// Both the lifecycle pause and the focus loss occur, yet the engine must see exactly one
		// nativePause; purchases are refused while paused.
		main.onWindowFocusChanged(false);
		assertEquals(Arrays.asList("nativePause()"), engine("nativePause"));
		assertFalse(bfgPurchase.sharedInstance().canStartPurchase(PRODUCT));
		// Pausing has to write bfgSettings through to the bfglib_settings preferences, held as one
		// JSON string under the key json.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE)
				.getString("json", "").contains("saved_on_pause"));

		game.resume();
		main.onWindowFocusChanged(true);
		assertEquals(Arrays.asList("nativeResume()"), engine("nativeResume"));
		assertTrue(bfgPurchase.sharedInstance().canStartPurchase(PRODUCT));
		assertTrue(logged("Kontagent").contains("customEvent session_pause {}"));
		// Exactly two session_resume events are expected across the launch and this resume.
		assertEquals(2, Collections.frequency(logged("Kontagent"), "customEvent session_resume {}"));

		bfgSettings.set("saved_on_stop", "yes");
		// This value is set after the earlier write, so it can only reach the file through the
		// pause and stop that end the test.
		game.pause().stop();
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE)
				.getString("json", "").contains("saved_on_stop"));
	}

	@Test
	public void internetStateReachesTheEngine()
	{
		MainActivity main = GameStart.launch().get();
		// Launch already reported connectivity, so the list is cleared; it must then hold exactly
		// the two entries checked below, in that order.
		EngineStandIn.calls.clear();
		assertTrue(main.hasInternet());
		GameHarness.setOnline(false);
		assertFalse(main.hasInternet());
		assertEquals(Arrays.asList("nativeInternetConnection(1)", "nativeInternetConnection(0)"), EngineStandIn.calls);
	}

	private void tilt(int rotation)
	{
		// Rotation is set on the display before the event because the mapping of axes depends on
		// it; every call feeds the same reading (1, 2, -4).
		shadowOf(MainActivity._Instance.getWindowManager().getDefaultDisplay()).setRotation(rotation);
		MainActivity._Instance.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {1f, 2f, -4f}).build());
	}

	@Test
	public void accelerometerFollowsTheRotation()
	{
		MainActivity main = GameStart.launch().get();
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sensors).hasListener(main));
		// At ROTATION_90 the reading reaches the engine unchanged.
		tilt(Surface.ROTATION_90);
		assertEquals(Arrays.asList("nativeAcc(1.0,2.0,-4.0)"), engine("nativeAcc"));

		MainActivity.stopAccStatic();
		assertFalse(shadowOf(sensors).hasListener(main));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
		MainActivity.startAccStatic();
		assertTrue(shadowOf(sensors).hasListener(main));
	}

	@Test
	public void rotationBranches()
	{
		GameStart.launch();
		// Worked from (1, 2, -4): ROTATION_270 negates each axis, giving (-1, -2, 4). ROTATION_0
		// swaps x and y, flips the new y and scales all three by 0.35, giving (2·0.35, -1·0.35,
		// -4·0.35) = (0.7, -0.35, -1.4). ROTATION_180 is that result negated.
		tilt(Surface.ROTATION_270);
		tilt(Surface.ROTATION_0);
		tilt(Surface.ROTATION_180);
		assertEquals(Arrays.asList("nativeAcc(-1.0,-2.0,4.0)", "nativeAcc(0.7,-0.35,-1.4)", "nativeAcc(-0.7,0.35,1.4)"), engine("nativeAcc"));

		EngineStandIn.calls.clear();
		// With this StoreName value the same event sends no nativeAcc at all.
		MainActivity._Instance.StoreName = "amazon";
		tilt(Surface.ROTATION_0);
		assertTrue(engine("nativeAcc").isEmpty());
	}

	@Test
	public void keysReachTheEngineButRepeatsAndSystemKeysGoToThePlatform()
	{
		MainActivity main = GameStart.launch().get();
		// 29 is KeyEvent.KEYCODE_A; a first press with repeat count 0 is passed on and consumed.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
		assertEquals(Arrays.asList("AndroidKey(29,97,50)"), engine("AndroidKey"));

		// The last constructor argument is the repeat count; at 1 the key is neither consumed nor
		// sent to the engine.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1)));
		assertEquals(1, engine("AndroidKey").size());

		// The count reaching 3 shows volume is still sent to the engine; only its false return
		// leaves it to the platform as well.
		assertFalse("volume is the platform's too", main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue("back stays the game's", main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(3, engine("AndroidKey").size());
	}

	@Test
	public void orientationIsRequestedAsWritten()
	{
		ActivityController<MainActivity> game = GameStart.launch();
		MainActivity main = game.get();
		shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		MainActivity.lockScreenOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
		shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		// A second lock without an unlock keeps reverse landscape even though the display now
		// reads ROTATION_0; a pause and resume then brings back sensor landscape.
		MainActivity.lockScreenOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
		game.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());

		MainActivity.unlockScreenOrientation();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
		MainActivity.lockScreenOrientation();
		// After unlocking, a lock at ROTATION_0 gives plain landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

		main.setAutoOrientationEnabled();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
		// A configuration change with the display at ROTATION_0 replaces the sensor landscape
		// requested by setAutoOrientationEnabled with fixed landscape.
		main.onConfigurationChanged(new Configuration(main.getResources().getConfiguration()));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
	}

	private AlertDialog nameDialog(int reqId, String typed)
	{
		// reqId picks which dialog opens; the dialog's view must be the EditText the name is typed
		// into.
		MainActivity._Instance.KeyboardTextField(reqId);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(typed);
		return dialog;
	}

	private void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Idling runs whatever the click posted to the main looper before the test reads the
		// engine calls.
		GameHarness.idle();
	}

	@Test
	public void nameDialogsSendTheName()
	{
		GameStart.launch();
		AlertDialog profile = nameDialog(0, "Ann");
		assertEquals("Enter your name", shadowOf(profile).getTitle());
		click(profile, DialogInterface.BUTTON_POSITIVE);
		AlertDialog pet = nameDialog(1, "Rex");
		assertEquals("Name your pet", shadowOf(pet).getTitle());
		click(pet, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("nativeProfileName(Ann)", "nativeProfileName(Rex)"), engine("nativeProfileName"));
	}

	@Test
	public void emptyNamesTakeTheDefaultsAndCancelSendsNothing()
	{
		GameStart.launch();
		// Empty text sends a default name that differs by reqId, and the negative button sends
		// nothing even when text is typed.
		click(nameDialog(0, ""), DialogInterface.BUTTON_POSITIVE);
		click(nameDialog(1, ""), DialogInterface.BUTTON_POSITIVE);
		click(nameDialog(0, "Bob"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("nativeProfileName(Player)", "nativeProfileName(Lilly)"), engine("nativeProfileName"));
	}

	@Test
	public void libraryNotificationsReachTheGame()
	{
		MainActivity main = GameStart.launch().get();
		// A zero delay delivers at once, so no idle is needed before asserting.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null), 0);
		assertEquals(Arrays.asList("nativeMainMenuRequested()"), engine("nativeMainMenuRequested"));
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED", null), 0);
		assertTrue(logged("Kontagent").contains("customEvent rate_mainmenu_canceled {}"));

		// A result for request code 1001 must leave the soft keyboard set to always hidden.
		main.onActivityResult(1001, 0, null);
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, main.getWindow().getAttributes().softInputMode);
	}

	@Test
	public void destroyShutsDownReportingLibraryAndBilling()
	{
		ActivityController<MainActivity> game = GameStart.launch();
		MainActivity main = game.get();
		// Destroy must end the analytics session, drop MainActivity as the top-most view
		// controller, refuse further purchases and kill the app's own process.
		game.pause().stop().destroy();
		assertTrue(logged("Kontagent").toString().contains("customEvent session_end"));
		assertFalse(bfgManager.sharedInstance().getTopMostViewController() == main);
		assertFalse(bfgPurchase.sharedInstance().canStartPurchase(PRODUCT));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// The game's observers must be gone after destroy, since the same notification now
		// produces no engine call.
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null), 0);
		assertTrue(engine("nativeMainMenuRequested").isEmpty());
	}
}
