// Stand-in for the expansion downloader's IDownloaderClient stub: a client that hears download states while connected.
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public abstract class a_2
{
	/** onDownloadStateChanged */
	public abstract void a(int newState);

	/** onDownloadProgress */
	public abstract void a(DownloadProgressInfo progress);

	/** connect: the service reports to this client from now on. */
	public void a(Context c)
	{
		if (!DownloaderService.clients.contains(this))
			DownloaderService.clients.add(this);
	}

	/** disconnect */
	public void b(Context c)
	{
		DownloaderService.clients.remove(this);
	}
}
