/*
 * Tests the unlock purchase under Robolectric. MainActivity.unlock opens the store's purchase
 * screen for result, and the test answers it with a result code. The outcome is then read from
 * engine calls, error dialogs, analytics lines and the encrypted unlock file. AppStore.markPaid,
 * markOwned and setBillingAvailable set up the store's answers, and GameHarness.freshProcess
 * followed by another launch acts as a restart that keeps files already written.
 */
package com.pelrorix.engine.android;

import static com.pelrorix.engine.android.GameHarness.engine;
import static com.pelrorix.engine.android.GameHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.standin.host.EngineStandIn;
import com.standin.host.GameStart;
import com.standin.store.AppStore;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
	private static final String PRODUCT = "com.pelrorix.engine.android.ceunlock";

	private final List<String> restoreAnswers = new ArrayList<String>();

	@Before
	public void freshProcess()
	{
		GameHarness.freshProcess();
	}

	/**
	 * The center calls this by the name given to addObserver, so it must keep this exact name,
	 * public access and its single NSNotification parameter.
	 */
	public void restoreAnswered(NSNotification notification)
	{
		restoreAnswers.add(notification.getName());
	}

	/** The engine asks to unlock and the store's purchase screen closes with resultCode. */
	private void buy(int resultCode) throws InterruptedException
	{
		// Clearing first leaves only the calls this purchase causes; idling afterwards runs
		// whatever the result handler posted.
		EngineStandIn.calls.clear();
		MainActivity.unlock();
		shadowOf(MainActivity._Instance).receiveResult(purchaseScreen(), resultCode, null);
		GameHarness.idle();
	}

	/** The store's purchase screen, if the game opened it. */
	private Intent purchaseScreen()
	{
		ShadowActivity.IntentForResult started;
		// Drains the started-for-result intents in order and returns the first purchase one; any
		// others before it are consumed, and null means the game never opened the store.
		while((started = shadowOf(MainActivity._Instance).getNextStartedActivityForResult()) != null)
			if(AppStore.ACTION_PURCHASE.equals(started.intent.getAction()))
				return started.intent;
		return null;
	}

	private void pressOk(String message)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog must show exactly this message before OK is pressed.
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameHarness.idle();
	}

	private File unlockFile()
	{
		return new File(MainActivity._Instance.getFilesDir(), "config.enc");
	}

	@Test
	public void unpaidPurchaseFails() throws Exception
	{
		GameStart.launch();
		buy(Activity.RESULT_OK);
		// Nothing is reported until the failure dialog is dismissed; the nativePurchase prefix
		// also matches nativePurchaseSuccessful, so the single entry proves there was no success.
		assertTrue(engine("nativePurchaseEnded").isEmpty());
		pressOk("Purchase failed.");
		assertEquals(Arrays.asList("nativePurchaseEnded()"), engine("nativePurchase"));
		assertFalse(unlockFile().exists());
	}

	@Test
	public void paidPurchaseUnlocksAndSurvivesARestart() throws Exception
	{
		GameStart.launch();
		AppStore.markPaid(PRODUCT);
		buy(Activity.RESULT_OK);
		// The window runs from one call before nativePurchaseSuccessful up to, but not including,
		// the last call, so exactly one more call must follow nativeIsUnlocked(1). With calls [..,
		// GetProductID, Successful, Ended, IsUnlocked(1), X], the window is the four named ones.
		assertEquals(Arrays.asList("nativeGetProductID(" + PRODUCT + ")", "nativePurchaseSuccessful()", "nativePurchaseEnded()", "nativeIsUnlocked(1)"),
				engine("native").subList(engine("native").indexOf("nativePurchaseSuccessful()") - 1, engine("native").size() - 1));
		assertTrue(VersionHelper.sharedInstance().Unlocked);
		String stored = new String(Files.readAllBytes(unlockFile().toPath()), "UTF-8");
		// The file must not hold the plain word, yet wtf.ReadFromfile must read it back as
		// unlocked.
		assertFalse(stored.contains("unlocked"));
		assertEquals("unlocked", MainActivity.wtf.ReadFromfile(unlockFile().getPath()));
		assertTrue(logged("Kochava").contains("event revenue revenue"));
		// The revenue figure is the price in hundredths: 0.99 becomes 99 here, and the override
		// 1.15 gives 115 in the last test.
		assertTrue(logged("Kontagent").contains("revenueTracking 99 null"));
		assertTrue(logged("Kontagent").toString().contains("customEvent purchase"));

		GameHarness.freshProcess();
		// Files survive the reset, so the relaunch reads the unlock back and reports only
		// nativeIsUnlocked(1).
		GameStart.launch();
		assertEquals(Arrays.asList("nativeIsUnlocked(1)"), engine("nativeIsUnlocked"));
	}

	@Test
	public void cancelledPurchaseEnds() throws Exception
	{
		GameStart.launch();
		buy(Activity.RESULT_CANCELED);
		assertEquals(Arrays.asList("nativePurchaseEnded()"), engine("nativePurchase"));
	}

	@Test
	public void offlinePurchaseEnds() throws Exception
	{
		GameStart.launch();
		GameHarness.setOnline(false);
		EngineStandIn.calls.clear();
		MainActivity.unlock();
		// Offline, unlock reports the lost connection and ends at once without opening the store.
		assertEquals(Arrays.asList("nativeInternetConnection(0)", "nativePurchaseEnded()"), EngineStandIn.calls);
		assertNull(purchaseScreen());
	}

	@Test
	public void onlineWithoutBillingPurchasesAreNotAllowed() throws Exception
	{
		// Set before launch so the game sees billing as unavailable from the start.
		AppStore.setBillingAvailable(false);
		GameStart.launch();
		MainActivity.unlock();
		assertNull(purchaseScreen());
		pressOk("In-app purchases are not allowed.");
		assertEquals(Arrays.asList("nativePurchaseEnded()"), engine("nativePurchase"));
	}

	@Test
	public void ownedProductIsRestoredOnce() throws Exception
	{
		// Registered before launch so the restore answer posted during startup is caught.
		NSNotificationCenter.defaultCenter().addObserver(this, "restoreAnswered", "NOTIFICATION_RESTORE_SUCCEEDED", null);
		AppStore.markOwned(PRODUCT);
		GameStart.launch();
		// Startup first reports the locked state, then the restore flips it to unlocked and runs
		// the purchase-success path.
		assertEquals(Arrays.asList("nativeIsUnlocked(0)", "nativeIsUnlocked(1)"), engine("nativeIsUnlocked"));
		assertEquals(Arrays.asList("nativePurchaseSuccessful()", "nativePurchaseEnded()"), engine("nativePurchase"));
		assertEquals("unlocked", MainActivity.wtf.ReadFromfile(unlockFile().getPath()));

		bfgPurchase.sharedInstance().acquireProductInformation(PRODUCT);
		GameHarness.idle();
		// Asking for product information again must not post a second restore success.
		assertEquals(1, restoreAnswers.size());
	}

	@Test
	public void productNotOwnedKeepsTheGameLockedAndKeepsItsPrice() throws Exception
	{
		NSNotificationCenter.defaultCenter().addObserver(this, "restoreAnswered", "NOTIFICATION_RESTORE_FAILED", null);
		GameStart.launch();
		// A product that is not owned yields one RESTORE_FAILED during startup, while its price
		// and currency still load.
		assertEquals(Arrays.asList("NOTIFICATION_RESTORE_FAILED"), restoreAnswers);
		assertEquals(Arrays.asList("nativeIsUnlocked(0)"), engine("nativeIsUnlocked"));
		assertFalse(unlockFile().exists());
		assertEquals("0.99", MainActivity._ProductPrice);
		assertEquals("USD", MainActivity._ProductCurrency);
		assertTrue(MainActivity._Instance.aproductID);

		bfgPurchase.sharedInstance().acquireProductInformation("com.pelrorix.engine.android.unknown");
		GameHarness.idle();
		// An unknown product id must clear aproductID.
		assertFalse(MainActivity._Instance.aproductID);
	}

	@Test
	public void onlyAnEncryptedUnlockCounts() throws Exception
	{
		GameStart.launch();
		// A plaintext unlock file written by hand must not count after a restart.
		FileOutputStream plain = new FileOutputStream(unlockFile());
		plain.write("unlocked".getBytes("UTF-8"));
		plain.close();
		GameHarness.freshProcess();
		GameStart.launch();
		assertEquals("nobuy", MainActivity.UnlockFile);
		assertEquals(Arrays.asList("nativeIsUnlocked(0)"), engine("nativeIsUnlocked"));
	}

	@Test
	public void revenueUsesThePriceOverrideFirst() throws Exception
	{
		GameStart.launch();
		bfgSettings.set("reporting_price_override", "1.15");
		AppStore.markPaid(PRODUCT);
		buy(Activity.RESULT_OK);
		assertTrue(logged("Kontagent").contains("revenueTracking 115 null"));
	}
}
