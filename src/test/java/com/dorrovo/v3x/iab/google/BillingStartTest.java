package com.dorrovo.v3x.iab.google;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.dorrovo.qrevenge.QRevengeActivity;
import com.dorrovo.qrevenge.Start;

import engine.NativeEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingStartTest
{
	@Test
	public void onlyOwnedProductsOfTheAssetsCatalogueReachTheEngine() throws Exception
	{
		NativeEngine.reset();
		Start.prepareDevice();
		// Reset in finally so later tests start with nothing owned; the call with no arguments
		// empties the set.
		BillingClient.setOwnedForTest("full_game", "not_in_catalogue");
		try
		{
			Robolectric.buildActivity(QRevengeActivity.class).create().start().resume();
		}
		finally
		{
			BillingClient.setOwnedForTest();
		}
		List<String> queued = new ArrayList<String>();
		for (String call : NativeEngine.calls())
			if (call.startsWith("native_onIabQueueCallback"))
				queued.add(call);
		// The product owned but missing from the assets catalogue is never queued.
		assertEquals(Arrays.asList("native_onIabQueueCallback 1 0 full_game"), queued);
	}
}
