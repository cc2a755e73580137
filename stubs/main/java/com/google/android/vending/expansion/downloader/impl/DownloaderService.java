// Stand-in for the expansion downloader's DownloaderService: the download needs a licence, which is always refused.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.google.android.vending.a.d;
import com.google.android.vending.a.e;
import com.google.android.vending.a.l;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.b_2;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service
{
	/** Connected clients (see a_2). */
	static final List<a_2> clients = new ArrayList<a_2>();

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	@Override
	public IBinder onBind(Intent intent)
	{
		// Nothing binds here; the library's service hands its clients a messenger.
		return null;
	}

	/** startDownloadServiceIfRequired: returns 0 when no download is required. */
	public static int a(Context context, String channelId, PendingIntent pendingIntent, byte[] salt, String publicKey)
			throws PackageManager.NameNotFoundException
	{
		return startIfRequired(context);
	}

	/** Starts the app's own DownloaderService, found among the package's declared services, if required. */
	static int startIfRequired(Context context) throws PackageManager.NameNotFoundException
	{
		ServiceInfo[] services = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
		if (services != null)
		{
			for (ServiceInfo service : services)
			{
				Class<?> serviceClass;
				try
				{
					serviceClass = Class.forName(service.name);
				}
				catch (ClassNotFoundException e)
				{
					continue;
				}
				if (DownloaderService.class.isAssignableFrom(serviceClass))
					return DownloaderClientMarshaller.startDownloadServiceIfRequired(context, null, serviceClass);
			}
		}
		throw new PackageManager.NameNotFoundException("no DownloaderService declared in " + context.getPackageName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The check always refuses here, so the service reports STATE_FAILED_UNLICENSED and stops
		// without downloading.
		new d(this, new l(this, new com.google.android.vending.a.a_2(getSALT(), getPackageName(), "")), getPublicKey())
				.a(new e()
				{
					@Override
					public void a(int reason)
					{
					}

					@Override
					public void b(int reason)
					{
						report(b_2.STATE_FAILED_UNLICENSED);
					}

					@Override
					public void c(int errorCode)
					{
					}
				});
		stopSelf();
		return START_NOT_STICKY;
	}

	private static void report(int state)
	{
		for (a_2 client : new ArrayList<a_2>(clients))
			client.a(state);
	}
}
