package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' GoogleApiAvailability: the stand-in services are always there.
 */
public class GoogleApiAvailability
{
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return instance;
	}

	/**
	 * 0: services available.
	 */
	public int isGooglePlayServicesAvailable(Context context)
	{
		return 0;
	}
}
