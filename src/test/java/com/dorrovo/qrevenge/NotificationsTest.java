package com.dorrovo.qrevenge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.dorrovo.v3x.messaging.BroadcastReceiverImpl;
import com.dorrovo.v3x.messaging.NotificationAPI;
import com.dorrovo.v3x.messaging.GCM.GcmListenerServiceImpl;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import engine.NativeEngine;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

/**
 * Push messages, scheduled local notifications and the push token, posted through
 * NotificationManager and AlarmManager shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    private QRevengeActivity activity;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception
    {
        NativeEngine.reset();
        // NotificationAPI's static state left by earlier tests: the bodies shown and the token.
        field("mMapGroup").set(null, null);
        field("mAuthorizationToken").set(null, null);
        field("mAuthorizationTokenChanged").set(null, 0);
        // Launched after the reset so the activity starts with the cleared fields.
        Start.prepareDevice();
        activity = Robolectric.buildActivity(QRevengeActivity.class).create().start().resume().get();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Field field(String name) throws Exception
    {
        Field field = NotificationAPI.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Waits for the threads started since before (the one showing a notification) to end. */
    private static void settle(Set<Thread> before) throws InterruptedException
    {
        // Every new thread is joined for up to 5 s, not only the one showing the notification.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread))
                thread.join(5000);
    }

    /** Hands a message to the listener service as the messaging host would. */
    private static void push(String... keysAndValues) throws Exception
    {
        Map<String, String> data = new HashMap<String, String>();
        // Keys and values come in pairs; an odd count throws.
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        // Snapshot taken before delivery so settle waits only for threads started by it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService(GcmListenerServiceImpl.class).create().get().onMessageReceived(new RemoteMessage("sender", data));
        settle(before);
    }

    /** The notification shown under the id of a category. */
    private Notification shown(String category)
    {
        // The category's characters fold in from a seed of 7 as id * 31 + c. "raid" gives 7, 331,
        // 10358, 321203, 9957393. Long categories wrap as int.
        int id = 7;
        for (char c : category.toCharArray())
            id = id * 31 + c;
        return shadowOf(manager).getNotification(id);
    }

    private static void schedule(String json)
    {
        NotificationAPI.nativeScheduleLocalNotification(json);
    }

    private ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void pushMessageIsShownWithItsFields() throws Exception
    {
        final byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==", 0);
        // Port 0 takes a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/boss.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                // Not image/png: the host JDK, unlike Android, has an image handler for URL.getContent.
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            }
        });
        server.start();
        try {
            push("subject", "Raid", "message", "Boss is up", "category", "raid", "action", "qrevenge://raid",
                    "imageurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/boss.png");
        } finally {
            server.stop(0);
        }
        Notification n = shown("raid");
        assertEquals("Raid", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boss is up", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("raid", n.getChannelId());
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        Intent action = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(QRevengeActivity.class.getName(), action.getComponent().getClassName());
        assertEquals("qrevenge://raid", action.getDataString());
        // The payload can be read once; the next read gives "".
        String payload = NotificationAPI.nativeGetLastNotificationPayload();
        assertEquals(payload, action.getStringExtra("GCM"));
        assertTrue(payload, payload.contains("\"body\":\"Boss is up\""));
        assertEquals("", NotificationAPI.nativeGetLastNotificationPayload());

        // Without subject and category: the app's name and "event".
        push("default", "Daily reward");
        n = shown("event");
        assertEquals(activity.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Daily reward", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("event", n.getChannelId());
    }

    @Test
    public void secondDistinctBodyInACategoryPostsTheSummary() throws Exception
    {
        push("message", "one", "category", "guild");
        assertEquals("one", shown("guild").extras.getString(Notification.EXTRA_TEXT));
        // "ONE" differs from "one" only in case. It replaces the text but does not start a
        // summary, which later lists the first spelling.
        push("message", "ONE", "category", "guild");
        Notification n = shown("guild");
        assertEquals("ONE", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, n.flags & Notification.FLAG_GROUP_SUMMARY);
        push("message", "two", "category", "guild");
        n = shown("guild");
        assertEquals("2 notifications", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.FLAG_GROUP_SUMMARY, n.flags & Notification.FLAG_GROUP_SUMMARY);
        assertArrayEquals(new CharSequence[] { "one", "two" }, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    @Test
    public void eachNotificationOfAnActionDeliversItsOwnPayload() throws Exception
    {
        // Same action, different categories: each intent keeps its own payload. The second "sale"
        // message replaces the first one's.
        push("message", "Open", "category", "shop", "action", "qrevenge://shop");
        push("message", "Sale", "category", "sale", "action", "qrevenge://shop");
        push("subject", "Last call", "message", "Sale", "category", "sale", "action", "qrevenge://shop");
        assertTrue(shadowOf(shown("shop").contentIntent).getSavedIntent().getStringExtra("GCM").contains("Open"));
        assertTrue(shadowOf(shown("sale").contentIntent).getSavedIntent().getStringExtra("GCM").contains("Last call"));
    }

    @Test
    public void messageWithoutTextIsIgnored() throws Exception
    {
        // No "message" and no "default": nothing is shown and no payload is kept.
        push("subject", "Nothing to say", "category", "void");
        assertEquals(0, shadowOf(manager).size());
        assertEquals("", NotificationAPI.nativeGetLastNotificationPayload());
    }

    @Test
    public void scheduledPayloadFiresOnItsAlarm() throws Exception
    {
        long time = ShadowSystem.currentTimeMillis() + 60000;
        schedule("{\"time\":" + time + ",\"title\":\"Qu\\\\u00eate\",\"body\":\"Come\\\\nback\",\"category\":\"daily\"}");
        // Stored under the time followed by the title until the alarm fires.
        assertNotNull(NotificationAPI.getSettings(activity).getString(time + "Qu\u00eate", null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(time, alarm.triggerAtTime);

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Fires the pending intent. The looper runs the receiver, and settle waits for the thread
        // it starts.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        settle(before);
        Notification n = shown("daily");
        assertEquals("Qu\u00eate", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come\nback", n.extras.getString(Notification.EXTRA_TEXT));
        // Firing removes the stored entry.
        assertTrue(NotificationAPI.getSettings(activity).getAll().isEmpty());
    }

    @Test
    public void pastOrBrokenPayloadIsDropped()
    {
        // A past time and a truncated JSON both store nothing and set no alarm.
        schedule("{\"time\":" + (ShadowSystem.currentTimeMillis() - 60000) + ",\"title\":\"Late\",\"body\":\"b\"}");
        schedule("{\"time\":");
        assertTrue(NotificationAPI.getSettings(activity).getAll().isEmpty());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void clearCancelsWhatIsShownAndStored() throws Exception
    {
        push("message", "Shown", "category", "clear");
        schedule("{\"time\":" + (ShadowSystem.currentTimeMillis() + 60000) + ",\"title\":\"Later\",\"body\":\"b\",\"category\":\"clear\"}");
        // Kept so the alarm can still be delivered after the clear.
        Intent late = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        NotificationAPI.nativeClearNotifications();
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, shadowOf(manager).size());
        assertTrue(NotificationAPI.getSettings(activity).getAll().isEmpty());

        // An alarm that still comes finds nothing to fire.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        new BroadcastReceiverImpl().onReceive(activity, late);
        settle(before);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void pushTokenIsReadOnce()
    {
        // 1 until the token is read once, then 0.
        assertEquals(1, NotificationAPI.nativeHasDeviceTokenForNotifications());
        String token = NotificationAPI.nativeGetAuthorizationToken();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertEquals(0, NotificationAPI.nativeHasDeviceTokenForNotifications());

        // The game asking for notifications has the token stored and reported again.
        NativeEngine.answer("native_hasAppNotifications", 2);
        Start.driveRenderer(1);
        assertEquals(token, NotificationAPI.getSettings(activity).getString("push_token_value", null));
        assertEquals(1, NotificationAPI.nativeHasDeviceTokenForNotifications());
        assertEquals(token, NotificationAPI.nativeGetAuthorizationToken());
    }
}
