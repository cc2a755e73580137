/*
 * Opens the app store in one of two forms chosen by AppActivity.instance.getStoreType(). Store
 * type 2 uses amzn: links and, when no app handles them, falls back to a dialog offering the
 * Amazon store download page. Any other type uses market: links or Play store web links. The
 * review prompt opens at most once per install, guarded by a flag in the private "AskForReview"
 * preferences.
 */
package com.dorrovo.v3x;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

public class AskForReview
{
	
	/**
	 * Builds a cancelable dialog whose OK button opens the store download page in a new task; if
	 * nothing can handle that page, the click does nothing.
	 */
	static void showAmazonStoreMissing(final Context context)
	{		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Amazon App Store Not Found");
		builder.setMessage("Get Appstore for Android from Amazon");

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.amazon.com/underground"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					context.startActivity(intent);
				}
				catch (ActivityNotFoundException anf)
				{
				}
			}
		});
		
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public static void showMoreApps(Context context)
	{
		if (AppActivity.instance.getStoreType() == 2)
		{
			// Searches the amzn: store by the publisher_name string resource;
			// FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it.
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("amzn://apps/android?s="+context.getString(R.string.publisher_name)));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException anf)
			{
				showAmazonStoreMissing(context);
			}
		}
		else
		{

			try
			{
				// If no app handles market: links, the request is dropped silently.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub%3A"+context.getString(R.string.publisher_name))));
			}
			catch (ActivityNotFoundException anf)
			{
			}
		}
	}
	
	public static String getStoreLink(Context context)
	{
		String packageName = context.getPackageName();
		
		if (AppActivity.instance.getStoreType() == 2)
			return "amzn://apps/android?p=" + packageName;

		return "https://play.google.com/store/apps/details?id=" + packageName;
	}

	/**
	 * Checks the link against the same store type as getStoreLink, so a Play link does not count
	 * as a store link when the store type is 2.
	 */
	public static boolean isStoreLink(String link)
	{
		if (AppActivity.instance.getStoreType() == 2)
			return link.startsWith("amzn:");
		return link.contains("play.google.com");
	}	
	
	static public void showAskForeReview(Context context, int applicationLaunchCount)
	{
		if (applicationLaunchCount==0)
			return;

		SharedPreferences prefs = context.getSharedPreferences("AskForReview", Context.MODE_PRIVATE);
		boolean wasReviewed = prefs.getBoolean("wasReviewed", false) || applicationLaunchCount == 0;
		if (wasReviewed)
			return;
		
		// The flag is set before the store opens, so a failed launch still counts as reviewed and
		// the prompt will not come back.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("wasReviewed", true);
		editor.commit();

		String packageName = context.getPackageName();
		if (AppActivity.instance.getStoreType() == 2)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			try
			{
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException anf)
			{
				showAmazonStoreMissing(context);
			}
		}
		else
		{
			try
			{
				context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + packageName)));
			}
			catch (ActivityNotFoundException anf)
			{
				// Falls back to the Play store web page when no app handles market: links.
				context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
			}
		}
		return;
	}
}
