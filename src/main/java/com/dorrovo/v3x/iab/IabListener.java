package com.dorrovo.v3x.iab;

/**
 * Receives the billing results that are queued for native code.
 */
public interface IabListener
{
	/**
	 * With GoogleBillingAPI.OWNED, status is 0 and data is the product id.
	 */
	public void onIabQueueCallback(int type, int status, String data);
}
