package com.google.android.gms.common.util;

/**
 * Stand-in for Play services' DefaultClock: the system clock.
 */
public class DefaultClock
{
	private static final DefaultClock instance = new DefaultClock();

	public static DefaultClock getInstance()
	{
		return instance;
	}

	public long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}
}
