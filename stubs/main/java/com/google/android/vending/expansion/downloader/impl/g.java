// Stand-in for the expansion downloader's service connection: asking it to download starts the download service.
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class g
{
	private final Context context;

	public g(Context context)
	{
		this.context = context;
	}

	/** connect: nothing to bind, the service reports through its connected clients. */
	public void e()
	{
	}

	/** disconnect */
	public void f()
	{
	}

	/** requestContinueDownload: starts the download service if the file is still missing. */
	public void d()
	{
		try
		{
			DownloaderService.startIfRequired(context);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.w("DownloaderService", "cannot start the download service", e);
		}
	}
}
