package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' availability check: the stand-in services are always there.
 */
public class c_2
{
	private static final c_2 instance = new c_2();

	public static c_2 a()
	{
		return instance;
	}

	/**
	 * 0: services available.
	 */
	public int a(Context context)
	{
		return 0;
	}
}
