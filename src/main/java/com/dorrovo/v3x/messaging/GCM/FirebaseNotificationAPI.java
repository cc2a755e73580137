/*
 * Supplies Firebase instance ID tokens to the NotificationAPI base: one method just reads and logs
 * the token, the other also hands it to setPushToken.
 */
package com.dorrovo.v3x.messaging.GCM;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dorrovo.v3x.Logger;
import com.dorrovo.v3x.messaging.NotificationAPI;

public class FirebaseNotificationAPI extends NotificationAPI {
    @Override
    public String getPushAuthorizationToken(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        Logger.v("NotificationAPI", "getPushAuthorizationToken: " + token);
        return token;
    }

    @Override
    public void askForPushAuthorization(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // A null token is skipped, so nothing is stored until Firebase returns one.
        if (token != null) {
            Logger.v("NotificationAPI", "askForPushAuthorization: " + token);
            setPushToken(context,token);
        }
    }
}
