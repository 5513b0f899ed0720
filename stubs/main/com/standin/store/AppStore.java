/*
 * Stand-in for the store's billing service, which is not rebuilt. Its catalog knows the game's
 * unlock product. It answers unpaid and not owned: only a test's own call marks a product paid
 * or owned.
 */
package com.standin.store;

import android.content.Intent;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class AppStore
{
	public static final String ACTION_PURCHASE = "com.standin.store.PURCHASE";
	public static final String EXTRA_PRODUCT_ID = "product_id";
	private static final String UNLOCK_PRODUCT = "com.pelrorix.engine.android.ceunlock";

	private static boolean billingAvailable = true;
	private static final Set<String> paid = new HashSet<String>();
	private static final Set<String> owned = new HashSet<String>();

	public static boolean isBillingAvailable()
	{
		return billingAvailable;
	}

	/**
	 * The product's price, priceMicros, currency and description, or null for an unknown product.
	 */
	public static Hashtable<String, Object> productDetails(String productId)
	{
		if(!UNLOCK_PRODUCT.equals(productId))
		{
			return null;
		}
		Hashtable<String, Object> details = new Hashtable<String, Object>();
		details.put("price", "0.99");
		details.put("priceMicros", "990000");
		details.put("currency", "USD");
		details.put("description", "Unlocks the whole game");
		return details;
	}

	/**
	 * The store's purchase screen for the product.
	 */
	public static Intent purchaseIntent(String productId)
	{
		return new Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT_ID, productId);
	}

	public static boolean isPaid(String productId)
	{
		return paid.contains(productId);
	}

	public static boolean isOwned(String productId)
	{
		return owned.contains(productId);
	}

	// For tests only.
	public static void setBillingAvailable(boolean available)
	{
		billingAvailable = available;
	}

	// For tests only.
	public static void markPaid(String productId)
	{
		paid.add(productId);
	}

	// For tests only.
	public static void markOwned(String productId)
	{
		owned.add(productId);
	}

	// For tests only.
	public static void reset()
	{
		billingAvailable = true;
		paid.clear();
		owned.clear();
	}
}
