/*
 * Wraps the store's billing calls in a shared instance that turns each answer into an
 * NSNotification whose object is the product id. setupService must run first: it stores the
 * activity that launches the purchase screen and, on a later main-thread turn, records whether
 * billing is available. Product details fetched by acquireProductInformation are cached and gate
 * canStartPurchase. beginPurchase launches the store screen, and handleActivityResult maps its
 * result to cancelled, ask-user or failed. completePurchase posts success followed by
 * verification.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.standin.store.AppStore;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import java.util.Hashtable;

/**
 * In-app purchases through the store's billing service. The store answers asynchronously, on
 * the main thread, and every notification carries the product id as its object.
 */
public class bfgPurchase
{
	public static final String NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED = "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED";
	public static final String NOTIFICATION_BILLING_INITIALIZE_FAILED = "NOTIFICATION_BILLING_INITIALIZE_FAILED";
	public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION";
	public static final String NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED = "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED";
	public static final String NOTIFICATION_PURCHASE_STARTED = "NOTIFICATION_PURCHASE_STARTED";
	public static final String NOTIFICATION_PURCHASE_CANCELLED = "NOTIFICATION_PURCHASE_CANCELLED";
	public static final String NOTIFICATION_PURCHASE_ASKUSER = "NOTIFICATION_PURCHASE_ASKUSER";
	public static final String NOTIFICATION_PURCHASE_FAILED = "NOTIFICATION_PURCHASE_FAILED";
	public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "NOTIFICATION_PURCHASE_SUCCEEDED";
	public static final String NOTIFICATION_VERIFICATION_SUCCEEDED = "NOTIFICATION_VERIFICATION_SUCCEEDED";
	public static final String NOTIFICATION_RESTORE_SUCCEEDED = "NOTIFICATION_RESTORE_SUCCEEDED";
	public static final String NOTIFICATION_RESTORE_FAILED = "NOTIFICATION_RESTORE_FAILED";

	/** Not 1001, which MainActivity keeps for itself. */
	private static final int PURCHASE_REQUEST_CODE = 10001;

	private static bfgPurchase z_sharedInstance = null;

	/**
	 * Store queries run as messages on the main looper, so their notifications arrive after the
	 * calling method has returned, never during it.
	 */
	private final Handler storeAnswers = new Handler(Looper.getMainLooper());
	private final Hashtable<String, Hashtable<String, Object>> productDetails = new Hashtable<String, Hashtable<String, Object>>();
	private Activity activity = null;
	/**
	 * serviceReady records whether setup found billing; serviceInUse follows it, but
	 * stopUsingService can switch it off without losing serviceReady.
	 */
	private boolean serviceReady = false;
	private boolean serviceInUse = false;
	/**
	 * Holds the product whose store screen is open, or null; canStartPurchase refuses a second
	 * purchase while it is set.
	 */
	private String purchaseInProgress = null;

	public synchronized static bfgPurchase sharedInstance()
	{
		if(z_sharedInstance == null)
		{
			z_sharedInstance = new bfgPurchase();
		}
		return z_sharedInstance;
	}

	public void setupService(Activity activity)
	{
		this.activity = activity;
		storeAnswers.post(new Runnable() {
			public void run() {
				serviceReady = AppStore.isBillingAvailable();
				serviceInUse = serviceReady;
				post(serviceReady ? NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED : NOTIFICATION_BILLING_INITIALIZE_FAILED, null);
			}
		});
	}

	public String getAppstoreName()
	{
		return bfgSettings.getString(bfgSettings.BFG_SETTING_APP_STORE, "google");
	}

	public boolean startUsingService()
	{
		serviceInUse = serviceReady;
		return serviceInUse;
	}

	public void stopUsingService()
	{
		serviceInUse = false;
	}

	public void resumeUsingService()
	{
		serviceInUse = serviceReady;
	}

	public void cleanupService()
	{
		serviceReady = false;
		serviceInUse = false;
		purchaseInProgress = null;
		activity = null;
	}

	/**
	 * Returns false with no notification when setup has not succeeded; true means that exactly one
	 * of the two product-information notifications will follow.
	 */
	public boolean acquireProductInformation(final String productId)
	{
		if(!serviceReady)
		{
			return false;
		}
		storeAnswers.post(new Runnable() {
			public void run() {
				Hashtable<String, Object> details = AppStore.productDetails(productId);
				if(details != null)
				{
					productDetails.put(productId, details);
					post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION, productId);
				}
				else
				{
					post(NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED, productId);
				}
			}
		});
		return true;
	}

	public Hashtable<String, Object> productInformation(String productId)
	{
		// The null guard is needed because Hashtable.get throws on a null key.
		return (productId == null) ? null : productDetails.get(productId);
	}

	public boolean canStartPurchase(String productId)
	{
		return serviceInUse && productDetails.containsKey(productId) && purchaseInProgress == null;
	}

	/**
	 * Checks neither canStartPurchase nor the activity, so setupService must have run and
	 * cleanupService must not have run since.
	 */
	public void beginPurchase(String productId)
	{
		purchaseInProgress = productId;
		post(NOTIFICATION_PURCHASE_STARTED, productId);
		activity.startActivityForResult(AppStore.purchaseIntent(productId), PURCHASE_REQUEST_CODE);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes are left to the caller, which false signals.
		if(requestCode != PURCHASE_REQUEST_CODE)
		{
			return false;
		}
		String productId = purchaseInProgress;
		// Cleared before the notifications go out, so an observer may start the next purchase at
		// once.
		purchaseInProgress = null;
		if(resultCode == Activity.RESULT_CANCELED)
		{
			post(NOTIFICATION_PURCHASE_CANCELLED, productId);
		}
		else
		{
			// A result that is not cancelled is not success by itself: a paid product asks the
			// user, anything else fails, and success comes only from completePurchase.
			post(AppStore.isPaid(productId) ? NOTIFICATION_PURCHASE_ASKUSER : NOTIFICATION_PURCHASE_FAILED, productId);
		}
		return true;
	}

	/**
	 * The verification that follows is what the analytics report as revenue.
	 */
	public void completePurchase(String productId)
	{
		post(NOTIFICATION_PURCHASE_SUCCEEDED, productId);
		post(NOTIFICATION_VERIFICATION_SUCCEEDED, productId);
	}

	public void restorePurchase(final String productId)
	{
		storeAnswers.post(new Runnable() {
			public void run() {
				// Unlike acquireProductInformation, restoring does not check serviceReady first.
				post(AppStore.isOwned(productId) ? NOTIFICATION_RESTORE_SUCCEEDED : NOTIFICATION_RESTORE_FAILED, productId);
			}
		});
	}

	private void post(String name, String productId)
	{
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, productId), 0);
	}
}
