/*
 * Static bridge between native code and a platform-specific invite adapter. Native code calls
 * nativeAppInviteInvitation, which unescapes the text fields and forwards them to the registered
 * adapter. Results flow back through onCompletedInvitation and onReceivedInvitation into the
 * native callbacks. addAdapter must run first because it sets the shared static adapter and
 * activity; until then, invitation requests are only logged as failures.
 */
package com.dorrovo.v3x.invite;

import android.app.Activity;

import com.dorrovo.v3x.Logger;

import org.apache.commons.lang3.StringEscapeUtils;

public abstract class InviteAPI {
	
	// attributes
	public static InviteAPI adapter;
	static Activity activity;

	/**
	 * Turns Java escape sequences into real characters, so a backslash followed by n becomes a
	 * newline.
	 */
	private static String decodeString(String value) {
		return StringEscapeUtils.unescapeJava(value);
	}

	/**
	 * Replaces any earlier adapter and activity; returns the adapter just stored.
	 */
	public static InviteAPI addAdapter(Activity activity, InviteAPI adapter) {
		InviteAPI.activity = activity;
		InviteAPI.adapter = adapter;
  		return InviteAPI.adapter;
	}
	
	// methods
  	public static void nativeAppInviteInvitation(String message, String title, String deepLink, String imageUrl, String callToAction) {
		if (null == adapter) {
			Logger.e("InvitesAPI", "nativeAppInviteInvitation: FAILED");			
		} else {
			Logger.d("InvitesAPI", "nativeAppInviteInvitation");
			// Only the title, message and call-to-action are unescaped; deepLink and imageUrl pass
			// through unchanged.
			title = decodeString(title);
			message = decodeString(message);
			callToAction = decodeString(callToAction);
			Logger.d("InvitesAPI", "| " + title);		
			Logger.d("InvitesAPI", "| " + message);		
			Logger.d("InvitesAPI", "| " + deepLink);		
			Logger.d("InvitesAPI", "| " + imageUrl);		
			Logger.d("InvitesAPI", "| " + callToAction);		
		  	adapter.sendInvitation(activity, title, message, deepLink, imageUrl, callToAction);
		}
	}
	
  	/**
  	 * Implemented in native code; calling it before the native library is loaded throws
  	 * UnsatisfiedLinkError.
  	 */
  	public static native void nativeAppInviteReceived(String matchId, String senderId);
  	public static native void nativeAppInviteSent(String matchId);
	
	public static void onCompletedInvitation(String matchId) {
		Logger.d("InvitesAPI", "onCompletedInvitation");
		Logger.d("InvitesAPI", "| " + matchId);		
		nativeAppInviteSent(matchId);
	}

	public static void onReceivedInvitation(String matchId, String senderId) {
		Logger.d("InvitesAPI", "onReceivedInvitation");
		Logger.d("InvitesAPI", "| " + matchId);		
		Logger.d("InvitesAPI", "| " + senderId);		
		nativeAppInviteReceived(matchId, senderId);
	}

	/**
	 * Receives the already-unescaped text and the activity stored by addAdapter.
	 */
	public abstract void sendInvitation(Activity activity, String title, String message, String deepLink, String imageUrl, String callToAction);
}
