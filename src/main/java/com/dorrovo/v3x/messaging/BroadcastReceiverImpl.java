package com.dorrovo.v3x.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the alarm of a scheduled local notification: the payload stored under the alarm's key
 * is shown, then dropped.
 */
public class BroadcastReceiverImpl extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without data has no key, so it is ignored.
		if (intent.getData() == null)
			return;
		// setupAlarm's Uri.Builder makes the key's path absolute: drop the leading "/".
		String key = intent.getData().getPath().substring(1);
		SharedPreferences settings = NotificationAPI.getSettings(context);
		String json = settings.getString(key, null);
		// An unknown key, or one already fired, shows nothing.
		if (json == null)
			return;
		// The entry is removed before firing, so a repeated delivery shows nothing. It is removed
		// even when the payload fails to parse.
		settings.edit().remove(key).apply();
		NotificationPayload payload = NotificationPayload.deserialize(json, false);
		if (payload != null)
			NotificationAPI.fireNotification(context, payload);
	}
}
