/*
 * Receives each Firebase push message, logs its data map, and forwards sender and data to the
 * static NotificationAPI.onMessageReceived.
 */
package com.dorrovo.v3x.messaging.GCM;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.messaging.NotificationAPI;

import java.util.Map;

public class GcmListenerServiceImpl extends FirebaseMessagingService {
    static final String TAG = "NotificationAPI";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        Logger.v(TAG, "Message Received: " + data.toString());
        // The service itself is passed as the Context.
        NotificationAPI.onMessageReceived(this, from, data);
    }
}
