/*
 * Broadcast receiver that, on each broadcast it receives, asks the expansion-file downloader
 * library to start AppDownloaderService if a download is still required.
 */
package com.dorrovo.v3x.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.dorrovo.v3x.Logger;

public class AppDownloadAlarmReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
			Logger.v("AppDownloadAlarm", "onReceive");
            // The library checks the context and intent to decide whether a download is pending.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, AppDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
