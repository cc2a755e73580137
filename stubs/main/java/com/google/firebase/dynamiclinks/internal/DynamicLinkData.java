package com.google.firebase.dynamiclinks.internal;

import android.os.Bundle;

/**
 * Stand-in for the dynamic links data: the link, its extensions and the click time.
 */
public class DynamicLinkData
{
	private final String link;
	private final Bundle extensions;
	private long clickTimestamp;

	public DynamicLinkData(String link, Bundle extensions)
	{
		this.link = link;
		this.extensions = extensions;
	}

	public String getDeepLink()
	{
		return link;
	}

	public long getClickTimestamp()
	{
		return clickTimestamp;
	}

	public void setClickTimestamp(long timestamp)
	{
		clickTimestamp = timestamp;
	}

	public Bundle getExtensionBundle()
	{
		return extensions;
	}
}
