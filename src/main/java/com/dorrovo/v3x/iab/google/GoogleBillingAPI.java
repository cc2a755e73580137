package com.dorrovo.v3x.iab.google;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.dorrovo.v3x.iab.IabListener;
import com.dorrovo.v3x.iab.PurchaseAPI;

import java.util.List;

/**
 * Google Play billing: connects to the store and hands owned catalogue products to the listener.
 */
public class GoogleBillingAPI extends PurchaseAPI
{
	/** Queue callback type for a purchase the user already owns. */
	public static final int OWNED = 1;

	private final Activity activity;
	IabListener listener;
	List<String> products;
	BillingClient billingClient;

	public GoogleBillingAPI(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void init(IabListener listener, List<String> products, String publicKey)
	{
		this.listener = listener;
		this.products = products;
		// Each init creates a new client and replaces the old one.
		billingClient = new BillingClient(activity);
		// Only owned purchases that are also in the catalogue are reported, each with status 0. A
		// repeated entry is reported again.
		for (String product : billingClient.queryPurchases(BillingClient.INAPP))
		{
			if (products.contains(product))
				listener.onIabQueueCallback(OWNED, 0, product);
		}
	}
}
