/*
 * Decides when to ask the user to rate the app, and runs the rating prompt, the feedback survey
 * and the thank-you dialog that follow from it. A significant event or the main-menu buttons call
 * the singleton's methods, which check static state and stored settings and then show a
 * DialogFragment on a FragmentActivity. The dialog buttons call back into the singleton: rateApp,
 * later or showSurvey. These log the choice, post open or closed notifications, and may set the
 * stored "rating_happened" flag that stops every later prompt. RATINGS_PROMPT_OPEN and
 * BFG_RATING_ENABLED are static, so they are shared by every instance and by the nested fragments.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

public class bfgRating {

	public static final String BFGRATING_NOTIFICATION_RATING_ALERT_OPENED = "BFGRATING_NOTIFICATION_RATING_ALERT_OPENED";
	public static final String BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED = "BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED";
    public static final String BFG_RATING_YES = "yes";
    public static final String BFG_RATING_NO = "no";
    public static final String BFG_RATING_LATER = "later";
    public static final String BFG_RATING_BUTTON = "button";

    //Private Vars
    private static final String TAG = "bfgRating";
    /**
     * Guards against a second prompt while one is on screen; set when a prompt is shown or
     * started, and cleared by stop, later, rate and the survey and thank-you close buttons.
     */
    private static boolean RATINGS_PROMPT_OPEN = false;
    /**
     * Run-time switch for automatic prompts. It is separate from the stored "rating_happened"
     * flag, which outlasts restarts.
     */
    private static boolean BFG_RATING_ENABLED = false;
    protected static bfgRating z_sharedInstance = null;

    /**
     * Only ever sets the flag to true, from the "ratings_prompt" setting (default 1). A value
     * other than 1 leaves whatever static value is already there, so a new instance after destroy
     * does not clear an earlier enable.
     */
    private bfgRating() {
        if (bfgSettings.getInteger("ratings_prompt", 1) == 1) {
            BFG_RATING_ENABLED = true;
        }
    }

    /**
     * Lazily creates the one instance; synchronized so concurrent first calls share a single
     * object.
     */
    public synchronized static bfgRating sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgRating();
        }
        return z_sharedInstance;
    }

    /**
     * Forces the singleton into existence early, so its constructor reads the setting before any
     * prompt logic runs.
     */
    public static void initialize() {
        if (z_sharedInstance == null) {
            z_sharedInstance = sharedInstance();
        }
    }

    /**
     * Only drops the reference; the static flags keep their values for the next instance.
     */
    public static void destroy() {
        if (z_sharedInstance != null) {
            z_sharedInstance = null;
        }
    }
    
    /**
     * Does nothing unless the Main Menu Rate App button is pressed.
     * Logs a reporting event.
     */
    public void mainMenuRateApp() {
		// Logs the tap before rateApp, which logs its own "yes" event, so one main-menu tap
		// produces both records.
		bfgReporting.sharedInstance().logEvent("rate_btn_mainmenu_tapped");
		bfgReporting.sharedInstance().logDataIncrement(25);
		this.rateApp();
    }
    
    /**
	 * signals to bfgRating that that user has performed an event 
	 * which is significant enough that they should be prompted to 
	 * rate this application
	 * @param activity where to place the AlertView
	 */
    public void userDidSignificantEvent (Activity activity) {
    	// The prompt is shown only when every condition holds; otherwise the event is silently
    	// ignored.
    	if (this.ratingConditionsHaveBeenMet(activity)) {
    		this.showRatingAlert(activity);
    	}
    }

    /**
     * Shows the feedback survey.
     * @param activity where to place the survey
     */
    public void mainMenuGiveFeedback (Activity activity) {
    	this.showSurvey(activity);
    }
    

    /**
     * @return true if main menu rating button can be displayed
     */
    public boolean canShowMainMenuRateButton() {
    	// The button is hidden once a rating or survey has set "rating_happened" in the stored
    	// settings.
    	return !bfgSettings.getBoolean("rating_happened", false);
    }
    
    
	/**
	 * This will disable the ratings prompt for the current executing of the user.
	 */
	public void disableRatingsPrompt() {
		bfgRating.BFG_RATING_ENABLED = false;
	}
	
	/**
	 * This will enable the ratings prompt for the current executing of the user.
	 */
	public void enableRatingsPrompt() {
		bfgRating.BFG_RATING_ENABLED = true;
	}
    

    /**
     * Returns true only if all of these hold: no prompt is open, a non-null, non-branding
     * FragmentActivity is found (falling back to the top-most controller), the network is
     * reachable, no rating has happened, and prompts are enabled. For example, with everything
     * else met but the device offline, the result is false.
     */
    private boolean ratingConditionsHaveBeenMet(Activity activity) {
        boolean retVal = false;
        if (!RATINGS_PROMPT_OPEN) {
            if( activity == null ) {
                // A null argument falls back to the activity currently on top; if none exists, no
                // prompt is possible.
                activity = bfgManager.sharedInstance().getTopMostViewController();
                if( activity == null ) {
                	return retVal;
                }
            }
            
            // Never prompts over the branding screen.
            if (activity instanceof bfgBrandingViewController) {
            	return retVal;
            }
            
            if( activity instanceof FragmentActivity) {
                // Nothing is prompted while offline.
                if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() != bfgReachability.NOT_REACHABLE) {
                    if (!bfgSettings.getBoolean("rating_happened",false)) {
                        if (BFG_RATING_ENABLED) {
                            retVal = true;
                        }
                    }
                }
            }
        }
        return retVal;
    }



    /**
     * Used by the significant-event path after the checks pass. A null activity again falls back
     * to the top-most one, and nothing happens if neither exists.
     */
    protected void showRatingAlert(Activity activity) {   

        if(activity == null) {
            activity = bfgManager.sharedInstance().getTopMostViewController();
        }
        
        if(activity != null) {
	        DialogFragment newFragment = new RatingsDialogFragment();
	        // The cast assumes a FragmentActivity, which ratingConditionsHaveBeenMet checks.
	        newFragment.show(((FragmentActivity) activity).getSupportFragmentManager(),"tag");
	        // Set right after show as well as in onStart, because show only schedules the fragment
	        // and a second call in between must already see the prompt as open.
	        RATINGS_PROMPT_OPEN = true;
	        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_OPENED, null), 0);
        } 
    }

    
    /**
     * Reached from the main menu and from the prompt's negative button.
     */
    protected void showSurvey(Activity activity) {
    	
    	if(activity == null) {
            activity = bfgManager.sharedInstance().getTopMostViewController();
        }
    	
        // Only a FragmentActivity can host the survey, so nothing is shown over any other.
        if(activity instanceof FragmentActivity) {
        	
	        DialogFragment newFragment = new SurveyDialogFragment();
	        newFragment.show(((FragmentActivity) activity).getSupportFragmentManager(),"tag");
	        
	        // Opening the survey counts as a "no" answer, and prompts are turned off for good.
	        logForReporting(BFG_RATING_NO);
	        disableRatingsPermanently();
	        
	        // Posts the closed notification now, even though the survey dialog is still open.
	        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
        } 
    }

    /**
     * With no "review_url" setting, only the "yes" event is logged: no navigation happens, the
     * open flag is left as it is, and ratings stay enabled.
     */
    protected void rateApp() {
        logForReporting(BFG_RATING_YES);
        String reviewURL = bfgSettings.getString("review_url", null);
        if(reviewURL != null) {
            // The session end event is set before leaving the app for the review page.
            bfgManager.sharedInstance().setSessionEndEvent("rate");
            bfgManager.sharedInstance().navigateToURL(reviewURL);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
            RATINGS_PROMPT_OPEN = false;
            disableRatingsPermanently();
        }
    }

    /**
     * Leaves the enabled and stored flags untouched, so the next significant event can prompt
     * again.
     */
    protected void later() {
        logForReporting(BFG_RATING_LATER);
        RATINGS_PROMPT_OPEN = false;
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_RATING_ALERT_CLOSED, null), 0);
    }

    /**
     * Each choice is logged twice: once as a "ratePrompt_tapped" event whose "button" entry holds
     * "yes", "no" or "later", and once through logData(24, …).
     */
    private void logForReporting(String button) {
        Hashtable<String, String> dict = new Hashtable<String, String>();
        dict.put(BFG_RATING_BUTTON, button);
        bfgReporting.sharedInstance().logEvent("ratePrompt_tapped", dict);
        bfgReporting.sharedInstance().logData(24, button);
    }

    /**
     * Clears the run-time switch and persists "rating_happened", so prompts stay off after a
     * restart; write() saves the change.
     */
    private void disableRatingsPermanently() {
        BFG_RATING_ENABLED = false;
		bfgSettings.set("rating_happened", true);
		bfgSettings.write();
    }
    
    
    
    /**
     * Needs a public no-argument constructor so the framework can recreate the fragment.
     */
    public static class RatingsDialogFragment extends DialogFragment {
        
        public RatingsDialogFragment () {}
        
        @Override
        public void onStart() {
            super.onStart();
            // Tied to the fragment lifecycle, so the open flag follows the dialog's actual
            // visibility.
            RATINGS_PROMPT_OPEN = true;
        }
        
        @Override
        public void onStop() {
            super.onStop();
            // Runs on every dismissal, including through buttons that already called later(), so
            // the flag ends false whichever button closed the dialog.
            RATINGS_PROMPT_OPEN = false;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            
            Activity activity = getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Layout and view ids are looked up by name at run time through bfgUtils rather than
            // through generated constants.
            View view = inflater.inflate(bfgUtils.getResourceId(activity, "layout", "ratings_prompt"), null);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            builder.setView(view);
            
            AlertDialog alert = builder.create();
            // Outside taps cannot dismiss the dialog, so it closes only through its buttons, each
            // of which records a choice.
            alert.setCanceledOnTouchOutside(false);
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            
           
            TextView alertText = (TextView)view.findViewById(bfgUtils.getResourceId(activity,"id","ratings_alert_text"));
            // The resource string is a format pattern whose argument is the app's display name.
            alertText.setText(String.format(bfgUtils.getStringFromRes("bfgratings_alert_text"), bfgUtils.getAppDisplayName()));
            
            

            Button positive = (Button)view.findViewById(bfgUtils.getResourceId(activity,"id","positive_button"));
            positive.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // User wants to leave a review.
                    RatingsDialogFragment.this.dismiss();
                    // Dismisses first, then rateApp, which may leave the app for the review URL.
                    bfgRating.sharedInstance().rateApp();
                }
            });
            
           Button neutral = (Button)view.findViewById(bfgUtils.getResourceId(activity,"id","neutral_button"));
           neutral.setOnClickListener(new View.OnClickListener() {
          
                public void onClick(View v) {
                    // User wants to be reminded.
                    bfgRating.sharedInstance().later();
                    // later() runs before dismiss; onStop then clears the open flag again.
                    RatingsDialogFragment.this.dismiss();
                }
            });
            
            Button negative = (Button) view.findViewById(bfgUtils.getResourceId(activity,"id","negative_button"));
            negative.setOnClickListener(new View.OnClickListener() {

                 public void onClick(View clickedView) {
                     // User wants to give feedback.
                    bfgRating.sharedInstance().showSurvey(RatingsDialogFragment.this.getActivity());
                    RatingsDialogFragment.this.dismiss();
                 }
             });
            
            ImageButton close_button = (ImageButton) view.findViewById(bfgUtils.getResourceId(activity,"id","close_button"));
            close_button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View clickedView) {
                    // User wants to close the prompt. treat as later method.
                    bfgRating.sharedInstance().later();
                    RatingsDialogFragment.this.dismiss();
                }
            });

            return alert;
          }
    }
    
    
    /**
     * Collects the reasons for a negative answer and sends them to reporting, then hands over to
     * the thank-you dialog.
     */
    public static class SurveyDialogFragment extends DialogFragment {
        
        /**
         * Static, so it is shared by all survey instances; the comment field's touch handler reads
         * it.
         */
        public static boolean softkeyboardIsUp = false;
        
        public SurveyDialogFragment(){}
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Activity activity = getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            
            
            final View view = inflater.inflate(bfgUtils.getResourceId(activity, "layout", "ratings_survey"), null);
            // A shrinking layout height means the soft keyboard has come up.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                
                // Tallest height seen so far for this layout. For example, after heights of 800
                // then 500, the keyboard counts as up; back at 800 it counts as down.
                int largestHeight = 0;
                
                public void onGlobalLayout() {
                    int currentHeight = view.getHeight();
                    if (currentHeight > largestHeight) {
                        largestHeight = currentHeight;
                    } else if (currentHeight < largestHeight) {
                        softkeyboardIsUp = true;
                    } else {
                        softkeyboardIsUp = false;
                    }
                }
            });
            
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            builder.setView(view);
            
            final AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The ADJUST_RESIZE soft-input mode shrinks the window when the keyboard opens, and
            // that height change is what the layout listener detects.
            alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            alert.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED|
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    );
           
            TextView tv = (TextView) view.findViewById(bfgUtils.getResourceId(activity, "id", "textview_detail_request"));
            
            String detailRequestStringUnformatted = bfgUtils.getStringFromRes("ratings_txtview_txt_detail_request_placeholder");
            // The placeholder string is formatted with the app name and a colour value, then
            // parsed as HTML so the colour markup takes effect.
            tv.setText(Html.fromHtml(
                    String.format(
                            detailRequestStringUnformatted, 
                            bfgUtils.getAppDisplayName(),
                            bfgUtils.getColorFromRes("darkred")
                            )
                   )
            );
            
            final CheckBox checkBoxConfused = (CheckBox) view.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_confused"));
            final CheckBox checkBoxNoReward = (CheckBox) view.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_no_reward"));
            final CheckBox checkBoxTechIssue = (CheckBox) view.findViewById(bfgUtils.getResourceId(activity, "id", "checkbox_tech_issue"));
            final EditText editTextComments= (EditText) view.findViewById(bfgUtils.getResourceId(activity, "id", "edittext_comments"));
            final ScrollView sv = (ScrollView) view.findViewById(bfgUtils.getResourceId(activity, "id", "survey_scrollview"));

            editTextComments.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View touchedView, MotionEvent event) {
                    // While the keyboard is still down, the scroll waits 500 ms so the resize has
                    // happened before the field is brought into view.
                    if (!softkeyboardIsUp) {
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sv.smoothScrollTo(0, editTextComments.getTop());
                            }
                        }, 500);
                    }
                    // Returning false lets the EditText handle the touch as usual, so it still
                    // gets focus and opens the keyboard.
                    return false;
                }
            });

            Button buttonSubmit = (Button) view.findViewById(bfgUtils.getResourceId(activity, "id", "btnSubmit"));
            buttonSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    
                    String textComments = editTextComments.getText().toString();
                    // matches("") is true only for an empty comment. So with no boxes ticked and a
                    // comment of "" nothing is sent, while a single space counts as input and is
                    // sent.
                    if(checkBoxConfused.isChecked() || checkBoxNoReward.isChecked() 
                            || checkBoxTechIssue.isChecked() || !textComments.matches("")) {
                        bfgReporting.sharedInstance().sendSurveyData(checkBoxConfused.isChecked(), checkBoxNoReward.isChecked(), 
                                checkBoxTechIssue.isChecked(), editTextComments.getText().toString());
                    }
                    
                    // The thank-you dialog is shown whether or not anything was sent, and before
                    // this dialog is dismissed, so the user never sees a gap between them.
                    DialogFragment newFragment = new ThankYouDialogFragment();
                    newFragment.show(getFragmentManager(),"tag");
                    SurveyDialogFragment.this.dismiss();
                }
            });
            
            ImageButton close_button = (ImageButton) view.findViewById(bfgUtils.getResourceId(activity,"id","close_button"));
            close_button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View clickedView) {
                    // User wants to close the survey.
                    SurveyDialogFragment.this.dismiss();
                    // The survey has no onStop hook, so its close button clears the open flag
                    // directly.
                    bfgRating.RATINGS_PROMPT_OPEN = false;
                }
            });
            
            
            return alert;
          }
    }
    
    
    
    /**
     * Last step of the survey flow; its only job is to clear the open flag when closed.
     */
    public static class ThankYouDialogFragment extends DialogFragment {
        
        public ThankYouDialogFragment () {}
    
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            
            Activity activity = getActivity();

            LayoutInflater inflater = LayoutInflater.from(activity);
            final View view = inflater.inflate(bfgUtils.getResourceId(activity, "layout","ratings_thanks"), null);
            
            
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo));
            builder.setView(view);

            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            Button positive_button = (Button) view.findViewById(bfgUtils.getResourceId(activity, "id", "positive_button"));
            positive_button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View clickedView) {
                    // Both buttons clear the open flag and dismiss, only in a different order, so
                    // either one ends the flow and lets a later prompt show.
                    ThankYouDialogFragment.this.dismiss();
                    bfgRating.RATINGS_PROMPT_OPEN = false;
                }
            });
            
            ImageButton close_button = (ImageButton) view.findViewById(bfgUtils.getResourceId(activity,"id","close_button"));
            close_button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View clickedView) {
                    bfgRating.RATINGS_PROMPT_OPEN = false;
                    ThankYouDialogFragment.this.dismiss();
                }
            });
            
            return alert;
          }
    }

}
