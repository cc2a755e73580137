/*
 * Filters Android log calls by a static level from 0 to 4: e logs at any level of 0 or more, w and
 * exception traces need 1, i needs 2, d 3 and v 4, so level 3 shows everything but v.
 */
package com.dorrovo.v3x;

import android.util.Log;

public class Logger
{
	protected static int logLevel = 0;

	public final static void setLogLevel(int level)
	{
		logLevel = level;
	}

	public final static int getLoglevel()
	{
		return logLevel;
	}
	
	public final static void logException(Exception e)
	{
		if (logLevel >= 1)
			e.printStackTrace();
	}

	public final static void v(String tag, String msg)
	{
		if (logLevel >= 4)
			Log.v(tag, msg);
	}

	public final static void d(String tag, String msg)
	{
		if (logLevel >= 3)
			Log.d(tag, msg);
	}

	public final static void i(String tag, String msg)
	{
		if (logLevel >= 2)
			Log.i(tag, msg);
	}

	public final static void w(String tag, String msg)
	{
		if (logLevel >= 1)
			Log.w(tag, msg);
	}

	public final static void e(String tag, String msg)
	{
		if (logLevel >= 0)
			Log.e(tag, msg);
	}
}
