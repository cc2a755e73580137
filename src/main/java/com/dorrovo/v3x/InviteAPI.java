/*
 * Routes app invitations between native code and one platform adapter. addAdapter stores the
 * adapter and its activity in static fields, and nativeAppInviteStart parses JSON from native code
 * and asks the adapter to present an invitation. The received and completed callbacks log and pass
 * their results back to native code.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public abstract class InviteAPI
{
	static public InviteAPI adapter;
	static Activity activity;

	/*  ----------------------------------------------------------------------- */
	public static InviteAPI addAdapter(Activity activity, InviteAPI adapter)
	{
		InviteAPI.activity = activity;
		InviteAPI.adapter = adapter;
		return InviteAPI.adapter;
	}

	/*  ----------------------------------------------------------------------- */
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

	public static void onReceivedInvitation(String from, String deepLink)
	{
		Logger.d("InviteAPI", "onReceivedInvitation");
		Logger.d("InviteAPI", "| " + from);
		Logger.d("InviteAPI", "| " + deepLink);
		nativeAppInviteReceived(from, deepLink);
	}

	public static void onCompletedInvitation(String uri)
	{
		Logger.d("InviteAPI", "onCompletedInvitation");
		Logger.d("InviteAPI", "| " + uri);
		nativeAppInviteSent(uri);
	}
	
	public abstract void presentInvitation(Activity sender, String message, String title, String link, String image, String accessCode);

	native public static void nativeAppInviteReceived(String uri, String deepLink);
	native public static void nativeAppInviteSent(String uri);

	/**
	 * Only logs an error until addAdapter has run.
	 */
	public static void nativeAppInviteStart(String parameters)
	{
		if (adapter == null)
		{
			Logger.e("InviteAPI", "nativeAppInviteInvitation: FAILED");
			return;
		}
		Logger.d("InviteAPI", "nativeAppInviteInvitation");
		Logger.d("InviteAPI", parameters);

		try
		{
			// Needs the keys title, body, link, image and action; bad JSON or a missing key throws
			// and is caught below, so no invitation appears. Every value but link is unescaped,
			// and body is passed as the message.
			JSONObject values = new JSONObject(parameters);
			String contentTitle = Utils.unescapeJava(values.getString("title"));
			String contentDescription = Utils.unescapeJava(values.getString("body"));
			String contentUrl = values.getString("link");
			String imageUrl = Utils.unescapeJava(values.getString("image"));
			String accessCode = Utils.unescapeJava(values.getString("action"));

			adapter.presentInvitation(activity, contentDescription, contentTitle, contentUrl, imageUrl, accessCode);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
}
