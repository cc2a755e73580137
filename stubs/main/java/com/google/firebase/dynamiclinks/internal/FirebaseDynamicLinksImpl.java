package com.google.firebase.dynamiclinks.internal;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

/**
 * Stand-in for the dynamic links service: the link is the launching intent's data, its extensions
 * the intent's extras; an intent without data carries no link.
 */
public class FirebaseDynamicLinksImpl extends FirebaseDynamicLinks
{
	@Override
	public Task<PendingDynamicLinkData> getDynamicLink(Intent intent)
	{
		if (intent == null || intent.getData() == null)
			return new Task<PendingDynamicLinkData>(null, null);
		Bundle extensions = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		return new Task<PendingDynamicLinkData>(new PendingDynamicLinkData(new DynamicLinkData(intent.getData().toString(), extensions)), null);
	}
}
