package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client. No store is reachable: nothing is ever owned.
 */
public class BillingClient
{
	public static final String INAPP = "inapp";

	public BillingClient(Context context)
	{
	}

	/**
	 * Ids of the products the user owns.
	 */
	public List<String> queryPurchases(String productType)
	{
		return new ArrayList<String>();
	}
}
