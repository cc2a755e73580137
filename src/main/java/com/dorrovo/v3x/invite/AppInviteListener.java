/*
 * Connects app invitations to one activity: it sends invitations through the App Invite intent and
 * reports received ones from Firebase Dynamic Links. Lifecycle callbacks act only for the activity
 * given as context, and only onActivityStarted does any work. Each time that activity starts, it
 * checks the launch intent for a pending link. presentInvitation opens the invite screen with
 * request code 9004. The activity's results must be passed to handleActivityResult, which matches
 * that code and reports each sent invitation id.
 */
package com.dorrovo.v3x.invite;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appinvite.FirebaseAppInvite;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.dorrovo.resources.ResourceIndex;
import com.dorrovo.v3x.InviteAPI;
import com.dorrovo.v3x.Logger;

public class AppInviteListener extends InviteAPI implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = AppInviteListener.class.getSimpleName();

    private Context context;

    public AppInviteListener(Context context) {
        this.context = context;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Callbacks for other activities are ignored. Apart from onActivityStarted, the callbacks
        // only perform this check.
        if (activity != context) {
            return;
        }
    }
    public void onActivityDestroyed(Activity activity) {
        if (activity != context) {
            return;
        }
    }
    public void onActivityPaused(Activity activity) {
        if (activity != context) {
            return;
        }
    }
    public void onActivityResumed(Activity activity) {
        if (activity != context) {
            return;
        }
    }
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity != context) {
            return;
        }
    }
    public void onActivityStarted(final Activity activity) {
        if (activity != context) {
            return;
        }

        Intent intent = activity.getIntent();

        // The listener is bound to the activity, so it is dropped if the activity stops first.
        // Failures have no listener and are ignored.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        // Reported only when a link is found and it carries an invitation; plain
                        // dynamic links are ignored.
                        if (data != null) {
                            Uri deepLink = data.getLink();
                            FirebaseAppInvite inviteIdResolver = FirebaseAppInvite.getInvitation(data);
                            if (inviteIdResolver != null) {
                                String invitationId = inviteIdResolver.getInvitationId();
                                onReceivedInvitation(deepLink.toString(), invitationId);
                            }
                        }
                    }
                });
    }
    public void onActivityStopped(Activity activity) {
        if (activity != context) {
            return;
        }
    }

    @Override
    public void presentInvitation(Activity activity, String message, String title,
                                  String deepLink, String imageUrl, String callToActionText) {
        // deepLink and imageUrl are parsed as given. The other-platform target uses a client id
        // from the string resources.
        Intent intent = new AppInviteInvitation.IntentBuilder(title)
                .setMessage(message)
                .setDeepLink(Uri.parse(deepLink))
                .setCustomImage(Uri.parse(imageUrl))
                .setCallToActionText(callToActionText)
                .setOtherPlatformsTargetApplication(1, activity.getString(ResourceIndex.StringIds.ios_app_client_id))
                .build();
        // 9004 must match the request code checked in handleActivityResult.
        activity.startActivityForResult(intent, 9004);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(LOG_TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == 9004) {
            // Only RESULT_OK reports ids; every other code is logged as a failure.
            if (resultCode == Activity.RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                // Each sent id is logged and passed on, one call per id.
                for (String id : ids) {
                    Logger.d(LOG_TAG, "onActivityResult: sent invitation " + id);
                    onCompletedInvitation(id);
                }
            } else {
                Logger.e(LOG_TAG, "onActivityResult: App Invite failed");
            }
        }
    }
}
