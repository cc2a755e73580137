package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client. No store is reachable: nothing is owned, unless a
 * test's own call to setOwnedForTest gives the user products.
 */
public class BillingClient
{
	public static final String INAPP = "inapp";

	private static final List<String> owned = new ArrayList<String>();

	public BillingClient(Context context)
	{
	}

	/**
	 * For tests only: the products the user owns from now on (none given: nothing is owned).
	 */
	public static synchronized void setOwnedForTest(String... productIds)
	{
		owned.clear();
		owned.addAll(Arrays.asList(productIds));
	}

	/**
	 * Ids of the products the user owns.
	 */
	public List<String> queryPurchases(String productType)
	{
		// productType is ignored; Play Billing returns Purchase objects, not ids.
		synchronized (BillingClient.class)
		{
			return new ArrayList<String>(owned);
		}
	}
}
