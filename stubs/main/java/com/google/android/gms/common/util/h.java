package com.google.android.gms.common.util;

/**
 * Stand-in for Play services' DefaultClock: the system clock.
 */
public class h
{
	private static final h instance = new h();

	public static h d()
	{
		return instance;
	}

	public long a()
	{
		return System.currentTimeMillis();
	}
}
