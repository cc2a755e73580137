// Stand-in for the expansion downloader's DownloaderClientMarshaller: starts the download service when the main expansion file is missing.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	/**
	 * Returns NO_DOWNLOAD_REQUIRED when the main file for the app's current version code exists and
	 * is non-empty; otherwise starts the service and returns LVL_CHECK_REQUIRED.
	 */
	public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException
	{
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		File mainFile = new File(b_2.a(context, b_2.a(context, true, versionCode)));
		if (mainFile.exists() && mainFile.length() > 0)
			return NO_DOWNLOAD_REQUIRED;

		context.startService(new Intent(context, serviceClass));
		return LVL_CHECK_REQUIRED;
	}
}
