/*
 * Drives bfgRating's rating prompt and feedback survey over the launched MainActivity. Each step
 * presses dialog buttons by view id, then checks which dialogs open and close, the review Intent
 * started, the lines logged under Kontagent and the saved settings JSON. Every test begins with
 * GameHarness.freshProcess() and a new launch. The helpers prompt and tap both end by reading
 * ShadowDialog.getLatestDialog(), so a tap returns the dialog its click showed, or the tapped
 * dialog itself when none opened.
 */
package com.telvator.bfglib;

import static com.pelrorix.engine.android.GameHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrorix.engine.android.GameHarness;
import com.pelrorix.engine.android.MainActivity;
import com.pelrorix.engine.android.R;
import com.standin.host.GameStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingTest
{
	private MainActivity main;

	@Before
	public void startGame()
	{
		GameHarness.freshProcess();
		main = GameStart.launch().get();
		// Clears what the launch started, so getNextStartedActivity later returns only what the
		// rating code opened.
		shadowOf(main).clearNextStartedActivities();
	}

	private int shown()
	{
		// Robolectric records every dialog shown, closed ones included, so this count only grows;
		// a test compares it before and after a call to see whether a new dialog appeared.
		return ShadowDialog.getShownDialogs().size();
	}

	private Dialog prompt(android.app.Activity over)
	{
		bfgRating.sharedInstance().userDidSignificantEvent(over);
		GameHarness.idle();
		// This is the prompt only if one was shown; otherwise it is whichever dialog came last.
		return ShadowDialog.getLatestDialog();
	}

	private Dialog tap(Dialog dialog, int id)
	{
		// A layout without this id makes findViewById return null, and the click then throws.
		dialog.findViewById(id).performClick();
		GameHarness.idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void laterThenRateOpensTheReviewPage()
	{
		Dialog prompt = prompt(main);
		assertEquals("If you enjoy Pelrorix Quest, would you take a moment to rate it?",
				((TextView) prompt.findViewById(R.id.ratings_alert_text)).getText().toString());
		tap(prompt, R.id.neutral_button);
		assertFalse(prompt.isShowing());
		assertTrue(logged("Kontagent").contains("customEvent rate_mainmenu_canceled {}"));

		// The neutral button, logged as later, leaves the prompt allowed, and the second prompt
		// must be a new Dialog object.
		Dialog again = prompt(main);
		assertNotSame(prompt, again);
		tap(again, R.id.positive_button);
		assertFalse(again.isShowing());
		Intent review = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("market://details?id=com.pelrorix.engine.android", review.getDataString());
		// Choosing yes hides the main-menu rate button and stores rating_happened under the key
		// json in the bfglib_settings preferences.
		assertFalse(bfgRating.sharedInstance().canShowMainMenuRateButton());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("bfglib_settings", Context.MODE_PRIVATE)
				.getString("json", "").contains("\"rating_happened\":true"));

		String events = logged("Kontagent").toString();
		assertTrue(events.contains("\"button\":\"later\""));
		assertTrue(events.contains("customEvent data_24 {st1=later}"));
		assertTrue(events.contains("\"button\":\"yes\""));
		assertTrue(events.contains("customEvent data_24 {st1=yes}"));
	}

	@Test
	public void feedbackSurveySendsWhatWasFilledThenThanks()
	{
		Dialog survey = tap(prompt(main), R.id.negative_button);
		assertTrue(((TextView) survey.findViewById(R.id.textview_detail_request)).getText().toString().contains("Pelrorix Quest"));
		assertFalse(bfgRating.sharedInstance().canShowMainMenuRateButton());
		((CheckBox) survey.findViewById(R.id.checkbox_no_reward)).setChecked(true);
		((EditText) survey.findViewById(R.id.edittext_comments)).setText("Too dark");

		// The survey event carries the checked box as true, the typed comment, and the untouched
		// confused box as false.
		Dialog thanks = tap(survey, R.id.btnSubmit);
		assertFalse(survey.isShowing());
		String events = logged("Kontagent").toString();
		assertTrue(events.contains("\"button\":\"no\""));
		assertTrue(events.contains("customEvent survey"));
		assertTrue(events.contains("\"no_reward\":true"));
		assertTrue(events.contains("\"comments\":\"Too dark\""));
		assertTrue(events.contains("\"confused\":false"));

		tap(thanks, R.id.positive_button);
		assertFalse(thanks.isShowing());
	}

	@Test
	public void closeButtonsCloseAndAnEmptySurveySendsNothing()
	{
		int count = shown();
		// An Activity that is not the game's MainActivity gets no survey, so the count stays as
		// before.
		bfgRating.sharedInstance().mainMenuGiveFeedback(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		assertEquals("no survey over a plain activity", count, shown());

		Dialog prompt = prompt(main);
		tap(prompt, R.id.close_button);
		assertFalse(prompt.isShowing());

		bfgRating.sharedInstance().mainMenuGiveFeedback(main);
		GameHarness.idle();
		Dialog survey = ShadowDialog.getLatestDialog();
		tap(survey, R.id.close_button);
		assertFalse(survey.isShowing());

		// With a null activity a survey still opens. Submitting it unfilled, then closing the
		// thanks dialog, logs no survey event, and neither does the earlier survey that was only
		// closed.
		bfgRating.sharedInstance().mainMenuGiveFeedback(null);
		GameHarness.idle();
		Dialog thanks = tap(ShadowDialog.getLatestDialog(), R.id.btnSubmit);
		tap(thanks, R.id.close_button);
		assertFalse(thanks.isShowing());
		assertFalse(logged("Kontagent").toString().contains("customEvent survey"));
	}

	@Test
	public void promptOnlyWhenItsConditionsHold()
	{
		Dialog prompt = prompt(main);
		// count includes the first prompt; each refused call below must leave it unchanged.
		int count = shown();
		prompt(main);
		assertEquals("not while one is open", count, shown());
		tap(prompt, R.id.close_button);

		ActivityController<bfgBrandingViewController> branding = Robolectric.buildActivity(bfgBrandingViewController.class).setup();
		prompt(null);
		prompt(branding.get());
		assertEquals("not over the branding", count, shown());
		branding.pause().stop().destroy();

		GameHarness.setOnline(false);
		prompt(main);
		assertEquals("not offline", count, shown());
		GameHarness.setOnline(true);

		bfgRating.sharedInstance().disableRatingsPrompt();
		prompt(main);
		assertEquals("not while disabled", count, shown());
		bfgRating.sharedInstance().enableRatingsPrompt();
		// Once re-enabled, one new prompt appears, making the total count + 1.
		tap(prompt(main), R.id.close_button);
		assertEquals(count + 1, shown());

		assertTrue(bfgRating.sharedInstance().canShowMainMenuRateButton());
		bfgRating.sharedInstance().mainMenuRateApp();
		assertEquals("market://details?id=com.pelrorix.engine.android", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(logged("Kontagent").contains("customEvent rate_btn_mainmenu_tapped {}"));
		assertTrue(logged("Kontagent").contains("customEvent data_25 {v=1}"));
		// After mainMenuRateApp opened the store page, no further prompt is shown.
		prompt(main);
		assertEquals("not once rated", count + 1, shown());
	}
}
