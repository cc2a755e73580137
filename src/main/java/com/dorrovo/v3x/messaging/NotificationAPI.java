/*
 * Bridges push and local notifications between the platform and native code through static entry
 * points that act on the subclass instance installed by setAPI. Incoming push data becomes a
 * NotificationPayload, which is shown on a worker thread and saved as the last payload for native
 * code to read once. Local payloads are stored in the GCM preferences, keyed by time and title,
 * and armed as alarms. Bodies shown in each category are kept in mMapGroup and mirrored to
 * notifications.db to build an inbox-style summary. The push token is cached in two static fields
 * that native code polls: check for a change first, then read the token, which clears the change
 * flag.
 */
package com.dorrovo.v3x.messaging;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.ResourceIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply how push permission is requested and how the token is obtained; all other
 * state is static and shared across the process.
 */
public abstract class NotificationAPI {

	static final String TAG = "NotificationAPI";

	/**
	 * Serves both as the name of the preferences file holding the token and scheduled payloads,
	 * and as the intent extra key carrying a tapped payload's JSON.
	 */
	static final String ID_PREFERENCES = "GCM";
	static final String ID_TOKEN = "push_token_value";
	static final String ID_DATE = "push_token_date";

	static final String RES_ICON_NOTIF = "ic_notification";
	static final String RES_SOUND_NOTIF = "notification";

	/**
	 * Fallback key for the message text when MESSAGE_ID is absent.
	 */
	static final String MESSAGE_ALT_ID = "default";
	static final String MESSAGE_ID = "message";
	static final String SUBJECT_ID = "subject";
	static final String CATEGORY_ID = "category";
	static final String ICON_ID = "icon";
	static final String USERINFO_ID = "userInfo";
	static final String ACTION_ID = "action";
	static final String BIGPICTURE_ID = "imageurl";

	/**
	 * Token last seen: null until first fetched, then cached so the subclass is not asked again.
	 */
	private static String mAuthorizationToken;
	/**
	 * 1 while a new token waits to be read by native code; 0 after nativeGetAuthorizationToken or
	 * unsetPushToken.
	 */
	private static int mAuthorizationTokenChanged;

	abstract public void askForPushAuthorization(final Context context);

	/**
	 * Called by nativeHasDeviceTokenForNotifications only while no token is cached; a null return
	 * leaves the change flag as it was.
	 */
	abstract public String getPushAuthorizationToken(final Context context);

	private void clearNotifications(Context context) {
		Logger.v(TAG, "-> clearNotifications()");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, single notifications and summaries
        // alike.
        notificationManager.cancelAll();
		// The summaries list bodies shown, so their groups start afresh too.
		synchronized (NotificationAPI.class) {
			mMapGroup = null;
			new File(context.getFilesDir(), FILE_NOTIF).delete();
		}
	}

	/**
	 * Keeps the JSON of the last push in the default preferences, overwriting any earlier one,
	 * until native code fetches it.
	 */
	private static void didReceiveRemoteNotification(Context context, String userInfo) {
		Logger.v(TAG, "-> didReceiveRemoteNotification()");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(USERINFO_ID, userInfo);
		editor.apply();
	}

	/**
	 * Read-once: the stored payload is removed when found, so a second call returns the empty
	 * string until another push arrives.
	 */
	private static String getPayloadUserInfo(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String userInfo = settings.getString(USERINFO_ID, null);
		if (userInfo != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(USERINFO_ID);
			editor.apply();
		}

		return (userInfo == null) ? "" : userInfo;
	}

	private void scheduleLocalNotification(final Context context, final String payload) {
		// A null payload from native code is ignored.
		if (payload == null)
			return;

		try {
			// Title and body are unescaped here; a parse failure gives null, and then nothing is
			// scheduled.
			NotificationPayload notification = NotificationPayload.deserialize(payload, true);
			// Only times not yet past are kept; for example, a time one second ago is dropped
			// silently rather than shown at once.
			if (notification != null && notification.time >= System.currentTimeMillis()) {
				scheduleNotification(context, notification);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// Create new notification to plan
	private static void scheduleNotification(Context context, NotificationPayload notification) {
		String json = notification.toJson();
		Logger.v(TAG, json);
		// toJson returns null on a JSON failure; in that case nothing is stored or armed.
		if (json != null) {
			SharedPreferences.Editor editor = getSettings(context).edit();
			// The same time and title give the same key, so a repeat replaces both the stored
			// entry and the earlier alarm.
			editor.putString(notification.getPreferenceKey(), json);
			editor.apply();

			setupAlarm(context, notification);
		}
	}

	// Schedule alarm
	public static void setupAlarm(final Context context, final NotificationPayload notification) {
		Intent intent = new Intent(context, BroadcastReceiverImpl.class);
		// Putting the key in the data URI makes each key's PendingIntent distinct even with
		// request code 0, because intents with different data do not match.
		Uri data = new Uri.Builder().path(notification.getPreferenceKey()).scheme("notif").build();
		intent.setAction("com.dorrovo.v3x.messaging.ALARM");
		intent.setData(data);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same key before this one is
		// made.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC takes wall-clock milliseconds and does not wake a sleeping device; the alarm fires
		// when the device next wakes.
		alarmManager.set(AlarmManager.RTC, notification.time, pending);
	}

	// Clear all stored notifications and cancel their alarms
	private static void cancelNotifications(Context context) {
		// Keys are read before the clear so their alarms can still be found; they also include the
		// token entries stored in the same file.
		Set<String> keys = getSettings(context).getAll().keySet();
		SharedPreferences.Editor editor = getSettings(context).edit();
		editor.clear();
		editor.apply();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            // Each alarm is cancelled through the same intent that setupAlarm armed for its key.
            for (String key : keys) {
                Intent intent = new Intent(context, BroadcastReceiverImpl.class);
                intent.setAction("com.dorrovo.v3x.messaging.ALARM");
                intent.setData(new Uri.Builder().path(key).scheme("notif").build());
                // Flag 0 yields a PendingIntent matching the armed one, which is all cancel needs.
                alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
            }
        } catch (Exception e) {
        	Logger.e(TAG, "AlarmManager update was not canceled. " + e.toString());
        }
	}

	protected static void fireNotification(final Context context, final NotificationPayload payload) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					fireNotificationSync(context, payload);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		})).start();
	}

	/**
	 * Bodies already shown, grouped by category. It is loaded lazily from notifications.db on
	 * first use and rewritten after each addition. Notifications are shown on threads of their
	 * own, so it is used only under the class lock.
	 */
	private static HashMap<String, ArrayList<String>> mMapGroup;

	/**
	 * Expects the category to be in the map already, which addAutoGroup ensures before this is
	 * called; the %d in the string becomes the body count.
	 */
	private static synchronized String getStringGroup(Context context, String category) {
		ArrayList<String> list = mMapGroup.get(category);
		return context.getString(ResourceIds.string.text_notifications).replace("%d", "" + list.size());
	}

	private static String getStringNotificationsCount(Context context, int count) {
		// Plain text replacement rather than String.format, so only a literal %d changes; for
		// example, count 3 replaces %d with 3.
		return context.getString(ResourceIds.string.text_notifications).replace("%d", "" + count);
	}

	private static final String FILE_NOTIF = "notifications.db";

	private static void serialize(Context context) throws IOException {
		File f = new File(context.getFilesDir(), FILE_NOTIF);

		// Overwrites the whole file with the current map on each call.
		FileOutputStream fos = new FileOutputStream(f);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(mMapGroup);
        oos.close();
	}

	@SuppressWarnings("unchecked")
	private static void deserialize(Context context) throws IOException, ClassNotFoundException {
		File f = new File(context.getFilesDir(), FILE_NOTIF);
		// With no file, the map keeps its current, empty contents.
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			try {
		        ObjectInputStream ois = new ObjectInputStream(fis);
		        // Replaces the map object outright with the one read from the file.
		        mMapGroup = (HashMap<String, ArrayList<String>>) ois.readObject();
			} finally {
		        fis.close();
			}
		}
	}

	private static synchronized int getBadgetCount(String category) {
		// An unseen category counts as the single notification now being shown.
		if (!mMapGroup.containsKey(category))
			return 1;
		ArrayList<String> list = mMapGroup.get(category);
		return list.size();
	}

	private static synchronized NotificationCompat.InboxStyle addAutoGroup(Context context, String category, String body) {
		// First use in the process: start with an empty map, then try the file; any read failure
		// leaves the map empty.
		if (mMapGroup == null) {
			mMapGroup = new HashMap<String, ArrayList<String>>();
			try {
				deserialize(context);
			} catch (Throwable e) {
			}
		}

		ArrayList<String> list;
		if (!mMapGroup.containsKey(category)) {
			list = new ArrayList<String>();
			list.add(body);

			mMapGroup.put(category, list);
		}
		else {
			list = mMapGroup.get(category);
			// A body matching one already shown, ignoring case, returns null with nothing saved;
			// for example, Hello followed by hello.
			for (String notif : list)
				if (notif.equalsIgnoreCase(body))
					return null;

			list.add(body);
		}

		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		for (String lineItem : list) {
			style.addLine(lineItem);
		}

		// The title gives the number of lines listed.
		style.setBigContentTitle(getStringNotificationsCount(context, list.size()));

		try {
			serialize(context);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// A summary appears only from the second distinct body onward: the first body is recorded
		// but gets no summary.
		return (list.size() > 1) ? style: null;
	}

	/**
	 * Polynomial hash over the characters, with base 31 and seed 7, wrapping on int overflow: for
	 * ab, 7*31+97=314, then 314*31+98=9832. Equal strings give equal values, so the result serves
	 * as a stable id for each category.
	 */
	private static int hashString(String str) {
		int hash = 7;
		for (int i = 0; i < str.length(); i++) {
			hash = (hash * 31) + str.charAt(i);
		}

		return hash;
	}

	private static void fireNotificationSync(final Context context, final NotificationPayload payload) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String PACKAGE_NAME = context.getPackageName();
		// These identifiers are looked up by name and are 0 when the resource does not exist.
		int soundResId = context.getResources().getIdentifier("raw/" + RES_SOUND_NOTIF, null, PACKAGE_NAME);
		int iconResId = context.getResources().getIdentifier(RES_ICON_NOTIF, "drawable", PACKAGE_NAME);

		int largeIconResId = 0;
		// A named payload icon is optional; it serves as the large icon and as the fallback small
		// icon.
		if (payload.icon != null)
			largeIconResId = context.getResources().getIdentifier(payload.icon, "drawable", PACKAGE_NAME);

		// Built from the raw resource id number, a form that android.resource URIs accept.
		Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);

		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
		// The default tap action opens the app's launcher activity.
		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		// One channel per category, named after the notification title.
		final String NOTIFICATION_CHANNEL_ID = payload.category;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			NotificationChannel mChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID,
					payload.title,
	                NotificationManager.IMPORTANCE_DEFAULT
	        );

	        mChannel.setDescription(payload.title);
	        mChannel.enableLights(true);
			mChannel.setShowBadge(true);
			boolean bdgetSupport = mChannel.canShowBadge();

	        mChannel.setLightColor(ContextCompat.getColor(context, ResourceIds.color.ic_color));
	        mChannel.setVibrationPattern(new long[]{ 0, 1000, 500, 1000});
	        mChannel.enableVibration(true);

			AudioAttributes.Builder audioAttrib = new AudioAttributes.Builder();
			audioAttrib.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT);
			audioAttrib.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

			AudioAttributes aa = audioAttrib.build();
			mChannel.setSound(soundUri, aa);
			// For an existing channel ID the platform only updates name and description, so sound,
			// lights and vibration stay as they were when the channel was first created for that
			// category.
			notificationManager.createNotificationChannel(mChannel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
		builder.setContentIntent(intent);
		builder.setSmallIcon(iconResId != 0 ? iconResId : largeIconResId);
		builder.setTicker(payload.title);
		builder.setWhen(payload.time);
		builder.setNumber(1);
		builder.setAutoCancel(true);
		builder.setColor(ContextCompat.getColor(context, ResourceIds.color.ic_color));
		builder.setGroup(payload.category);
		builder.setGroupSummary(false);
		builder.setCategory(payload.category);
		builder.setContentTitle(payload.title);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		builder.setContentText(payload.body);

		// From O onward, sound comes from the channel and any sound set on the notification is
		// ignored.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			builder.setSound(soundUri);
		}

		// Handle our actions
		if (payload.action != null) {
			// Set Action
			Logger.v(TAG, "Set Action " + payload.action);
			try {
				// Targets the launcher activity class directly so the action URI and payload extra
				// can be attached; any failure here leaves the launcher tap action set above.
				String className = notificationIntent.getComponent().getClassName();
				Class c = Class.forName(className);
				Intent actionIntent = new Intent(context, c);
				actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            actionIntent.setData(Uri.parse(payload.action));
				actionIntent.putExtra(ID_PREFERENCES, payload.toJson());
	            actionIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
	            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// One per category, its extras replaced, so each tap delivers the latest payload
				// shown in that category.
				PendingIntent pIntent = PendingIntent.getActivity(context, hashString(payload.category), actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	            builder.setContentIntent(pIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The picture is fetched synchronously on this worker thread; a failed or undecodable
		// download leaves a plain notification, and this branch never sets a large icon.
		if ((payload.imageUrl != null) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
	    		NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
	    		Bitmap bitmap = null;
	    		try {
	    			URL url = new URL(payload.imageUrl);
	                InputStream content = (InputStream)url.getContent();
	                try {
	                	bitmap = BitmapFactory.decodeStream(content);
	                } finally {
	                	content.close();
	                }
	        if (bitmap != null)
	        	bitmap.setPremultiplied(true);
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}

		        bigStyle.setSummaryText(payload.body);
		        bigStyle.setBigContentTitle(payload.title);
		        if (bitmap != null) {
		        	bigStyle.bigPicture(bitmap);
		        	builder.setStyle(bigStyle);
		        }
	    }
		else {
			if ((largeIconResId > 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP))
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResId));
		}

		Notification n = builder.build();
		// The id depends only on the category, so a new post in a category replaces the previous
		// one, and the summary below is posted under the same id.
		notificationManager.notify(hashString(payload.category), n);

		// Records the body and decides whether a summary is due; the result is null for a first or
		// duplicate body.
		NotificationCompat.InboxStyle style = addAutoGroup(context, payload.category, payload.body);
		if (style != null) {
			NotificationCompat.Builder rollup = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
			rollup.setContentTitle(payload.title);
			rollup.setSmallIcon(iconResId != 0 ? iconResId : largeIconResId);
			rollup.setStyle(style);
			// The category is always present at this point, so this is the line count.
			rollup.setNumber(getBadgetCount(payload.category));
			rollup.setGroup(payload.category);
			rollup.setColor(ContextCompat.getColor(context, ResourceIds.color.ic_color));
			rollup.setContentText(getStringGroup(context, payload.category));
			// Only the summary alerts; the grouped children do not.
			rollup.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
			rollup.setGroupSummary(true);

			if (payload.action != null) {
				// Set Action
				Logger.v(TAG, "Set Action " + payload.action);
				try {
					String className = notificationIntent.getComponent().getClassName();
					Class c = Class.forName(className);
		            Intent actionIntent = new Intent(context, c);
		            actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
		                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
		            actionIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Request code 1 with no data or extras: the summaries of every category share
					// one PendingIntent that simply opens the activity.
					PendingIntent pIntent = PendingIntent.getActivity(context, 1, actionIntent, 0);

		            rollup.setContentIntent(pIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Notification n2 = rollup.build();
			notificationManager.notify(hashString(payload.category), n2);
		}
	}

	public static SharedPreferences getSettings(Context context) {
		// A private file named GCM, separate from the default preferences that hold the last push.
		return context.getSharedPreferences(ID_PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void setPushToken(Context context, String pushToken) {
		Logger.v(TAG, "setPushToken: " + pushToken);
		getSettings(context).edit().putString(ID_TOKEN, pushToken).apply();
		Date updatedAt = new Date();
		// Stores the update time in epoch milliseconds.
		getSettings(context).edit().putLong(ID_DATE, updatedAt.getTime()).apply();

		// Caches the token and raises the change flag so native polling sees it without asking the
		// subclass.
		mAuthorizationToken = pushToken;
		mAuthorizationTokenChanged = 1;
	}

	public static void unsetPushToken(Context context) {
		Logger.v(TAG, "unsetPushToken");
		getSettings(context).edit().remove(ID_TOKEN).apply();
		getSettings(context).edit().remove(ID_DATE).apply();

		mAuthorizationTokenChanged = 0;
		// Set to empty rather than null, so nativeHasDeviceTokenForNotifications keeps returning 0
		// without asking the subclass again.
		mAuthorizationToken = "";
 	}

	public static void onMessageReceived(Context context, String from, Bundle data) {
		Logger.v(TAG, "onMessageReceived");

		try {
	        // Missing fields get fallbacks: the text from default, the title from the app name,
	        // the category from event; with no text at all, nothing is shown.
	        String message = data.getString(MESSAGE_ID);
	        if (message == null)
	            message = data.getString(MESSAGE_ALT_ID);

	        String icon = data.getString(ICON_ID);

	        String subject = data.getString(SUBJECT_ID);
	        if (subject == null)
	        	subject = context.getString(ResourceIds.string.app_name);

	        String action = data.getString(ACTION_ID);
	        String category = data.getString(CATEGORY_ID);
	        if (category == null)
	        	category = "event";

	        String imageurl = data.getString(BIGPICTURE_ID);

	        if (message != null) {
	    		NotificationPayload payload = new NotificationPayload();
	    		// Remote messages are shown at once rather than scheduled, so time stays 0.
	    		payload.time = 0;
	    		payload.title = subject;
	    		payload.body = message;
	    		payload.imageUrl = imageurl;
	    		payload.action = action;
	    		payload.icon = icon;
	    		payload.category = category;
	            fireNotification(context, payload);
	            // Runs while the notification may still be built on its own thread; it only stores
	            // the JSON for nativeGetLastNotificationPayload.
	            didReceiveRemoteNotification(context, payload.toJson());
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the Bundle version but for map data; a non-string value makes a cast throw, and the
	 * message is dropped.
	 */
	public static void onMessageReceived(Context context, String from, Map data) {
		Logger.v(TAG, "onMessageReceived");

		try {
	        String message = (String) data.get(MESSAGE_ID);
	        if (message == null)
	            message = (String) data.get(MESSAGE_ALT_ID);

	        String icon = (String) data.get(ICON_ID);

	        String subject = (String) data.get(SUBJECT_ID);
	        if (subject == null)
	        	subject = context.getString(ResourceIds.string.app_name);

	        String action = (String) data.get(ACTION_ID);
	        String category = (String) data.get(CATEGORY_ID);
	        if (category == null)
	        	category = "event";

	        String imageurl = (String) data.get(BIGPICTURE_ID);

	        if (message != null) {
	    		NotificationPayload payload = new NotificationPayload();
	    		payload.time = 0;
	    		payload.title = subject;
	    		payload.body = message;
	    		payload.imageUrl = imageurl;
	    		payload.action = action;
	    		payload.icon = icon;
	    		payload.category = category;
	            fireNotification(context, payload);
	            didReceiveRemoteNotification(context, payload.toJson());
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	*---------------------------------------------------------------------------
	* JNI calls
	*---------------------------------------------------------------------------
	**/

	public static int nativeHasDeviceTokenForNotifications() {
		// Returns 0 or 1, and 0 whenever no subclass is installed.
		if (AppActivity.instance.notificationAPI == null)
			return 0;

		// A cached token, even an empty one, returns early, so the subclass is asked only until
		// the first non-null token arrives.
		if (mAuthorizationToken != null)
			return mAuthorizationTokenChanged;

		String authToken = AppActivity.instance.notificationAPI.getPushAuthorizationToken(AppActivity.instance);
		// A null from the subclass leaves the cache null, so the next poll asks again.
		if ((authToken != null) && ((mAuthorizationToken == null) || !authToken.equals(mAuthorizationToken))) {
			mAuthorizationToken = authToken;
			Logger.v(TAG, "Token changed!");
			mAuthorizationTokenChanged = 1;
		}

		return mAuthorizationTokenChanged;
	}

	public static String nativeGetAuthorizationToken() {
		if (AppActivity.instance.notificationAPI == null)
			return "";

		// Reading consumes the change; the result is null if no token was ever fetched, so call
		// the check first.
		mAuthorizationTokenChanged = 0;
		return mAuthorizationToken;
	}

	public static void nativeScheduleLocalNotification(String payload) {
		if (AppActivity.instance.notificationAPI == null)
			return;

		AppActivity.instance.notificationAPI.scheduleLocalNotification(AppActivity.instance, payload);
	}

	public static String nativeGetLastNotificationPayload() {
		if (AppActivity.instance.notificationAPI == null)
			return "";

		// Consumes the stored payload; returns empty when there is none.
		return getPayloadUserInfo(AppActivity.instance);
	 }

	public static void nativeClearNotifications() {
		if (AppActivity.instance.notificationAPI == null)
			return;

		AppActivity.instance.notificationAPI.clearNotifications(AppActivity.instance);
		// Cancels shown notifications and their groups, then wipes the stored schedule and token.
		NotificationAPI.cancelNotifications(AppActivity.instance);
	}

	public static void setAPI(NotificationAPI service) {
		// Must run before any native entry point does work; each of them returns early while this
		// is unset.
		AppActivity.instance.notificationAPI = service;
	}
}
