package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the App Invites invitation screen: the builder makes the screen's intent, and the
 * screen answers with the ids of the invitations it sent.
 */
public class AppInviteInvitation
{
	public static final String ACTION = "com.google.android.gms.appinvite.stub.INVITE";
	public static final String EXTRA_INVITATION_IDS = "invitationIds";

	public static class IntentBuilder
	{
		private final Intent intent = new Intent(ACTION);

		public IntentBuilder(String title)
		{
			intent.putExtra("title", title);
		}

		public IntentBuilder setMessage(String message)
		{
			intent.putExtra("message", message);
			return this;
		}

		public IntentBuilder setDeepLink(Uri deepLink)
		{
			intent.putExtra("deepLink", deepLink.toString());
			return this;
		}

		public IntentBuilder setCustomImage(Uri customImage)
		{
			intent.putExtra("customImage", customImage.toString());
			return this;
		}

		public IntentBuilder setCallToActionText(String callToActionText)
		{
			intent.putExtra("callToActionText", callToActionText);
			return this;
		}

		/**
		 * The client id of the app on another platform (1: iOS).
		 */
		public IntentBuilder setOtherPlatformsTargetApplication(int platform, String clientId)
		{
			intent.putExtra("platform" + platform, clientId);
			return this;
		}

		public Intent build()
		{
			return intent;
		}
	}

	/**
	 * The ids the screen sent; none unless it finished with RESULT_OK.
	 */
	public static String[] getInvitationIds(int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(EXTRA_INVITATION_IDS))
			return new String[0];
		return data.getStringArrayExtra(EXTRA_INVITATION_IDS);
	}
}
