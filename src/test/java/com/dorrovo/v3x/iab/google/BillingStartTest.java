package com.dorrovo.v3x.iab.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrovo.qrevenge.QRevengeActivity;
import com.dorrovo.qrevenge.Start;

import engine.NativeEngine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingStartTest
{
	@Test
	public void theGameStartsBillingWithTheAssetsCatalogueAndNothingIsOwned() throws Exception
	{
		NativeEngine.reset();
		Start.prepareDevice();
		QRevengeActivity activity = Robolectric.buildActivity(QRevengeActivity.class).create().start().resume().get();
		GoogleBillingAPI billing = (GoogleBillingAPI) activity.iabAPI;
		assertEquals(Arrays.asList("full_game"), billing.products);
		assertTrue(billing.billingClient != null && billing.listener == activity);
		assertTrue(NativeEngine.calls().toString(), !NativeEngine.calls().toString().contains("native_onIabQueueCallback"));
	}
}
