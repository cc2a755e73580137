/*
 * Bridges native calls to a social network implementation: each static method looks up a SocialAPI
 * instance through AppActivity.instance.getSocialAPI and forwards the call. Methods taking
 * providerCode use it for the lookup, while the invite, share and permission helpers look up
 * provider 1. When no instance is found the call is skipped and a neutral value comes back: 0,
 * false or an empty string.
 */
package com.dorrovo.v3x;

import android.app.Application;
import android.content.Intent;

/**
 * Social network sign-in and sharing.
 */
public abstract class SocialAPI implements Application.ActivityLifecycleCallbacks
{
	public static int loginRequestCode = 200;
	public static int dialogRequestCode = 400;
	public static int pendingRequestCode = 0;
	
	/* ------------------------------------------------------------------------------------- */
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

	/* ------------------------------------------------------------------------------------- */
	public abstract boolean signIn(boolean read, String permissions);

	public abstract boolean logout();

	public abstract boolean requestReadPermissions(String permissions);

	public abstract boolean requestPublishPermissions(String permissions);
	
	public abstract boolean hasPermission(String permission);

	public abstract int getSignInStatus();

	public abstract String getAccessToken();

	public abstract long getExpirationDate();
	
	public abstract int getDialogStatus();

	public abstract String getDialogResult();

	public abstract int presentAppInvite(String parameters);

	public abstract int presentShareLink(String parameters);
	
	public abstract int presentSharePhoto(String parameters);

	/* ------------------------------------------------------------------------------------- */
	/**
	 * Platform dependent implementation for signing into the social network.
	 * @param providerCode selects the social API.
	 * @param interactive non-zero for an interactive sign-in.
	 * @param permissions the requested permissions.
	 * @return always 0.
	 */
	public static int nativeSignIn(int providerCode, int interactive, String permissions)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(providerCode);
		if (instance != null)
		{
			// Any non-zero interactive value asks for an interactive sign-in; the result of signIn
			// is dropped.
			instance.signIn(interactive == 0 ? false : true, permissions);
		}
		else
			Logger.v("SocialAPI", "No Social API enabled");
		return 0;
	}

	public static void nativeLogout(int providerCode)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(providerCode);
		if (instance != null)
		{
			instance.logout();
		}
	}

	public static void nativePresentAppInvite(String parameters)
	{
		// The int results of the invite and share calls are discarded.
		SocialAPI instance = AppActivity.instance.getSocialAPI(1);
		if (instance != null)
		{
			instance.presentAppInvite(parameters);
		}
	}

	public static void nativePresentShareLink(String parameters)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(1);
		if (instance != null)
		{
			instance.presentShareLink(parameters);
		}
	}

	public static void nativePresentSharePhoto(String parameters)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(1);
		if (instance != null)
		{
			instance.presentSharePhoto(parameters);
		}
	}

	public static int nativeRequestNewPublishPermissions(String perms)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(1);
		if (instance != null)
		{
			// The boolean becomes 1 or 0 for native code; 0 also comes back when no instance
			// exists, so the two cases look alike.
			return instance.requestPublishPermissions(perms) ? 1 : 0;
		}
		return 0;
	}

	public static int nativeRequestNewReadPermissions(String perms)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(1);
		if (instance != null)
		{
			return instance.requestReadPermissions(perms) != false ? 1 : 0;
		}
		return 0;
	}

	/**
	 * Checks whether the given permission was granted.
	 */
	public static boolean nativeHasPermission(String permissions)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(1);
		if (instance != null)
		{
			// false covers both a missing instance and a permission the implementation reports as
			// not granted.
			return instance.hasPermission(permissions);
		}
		return false;
	}

	public static int nativeGetSignInStatus(int providerCode)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(providerCode);
		if (instance != null)
		{
			// Status values come straight from the implementation; 0 also stands for no instance.
			return instance.getSignInStatus();
		}
		return 0;
	}

	public static String nativeGetAccessToken(int providerCode)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(providerCode);
		if (instance != null)
		{
			return instance.getAccessToken();
		}
		return "";
	}
	
	public static String nativeGetExpirationDate(int providerCode)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(providerCode);
		if (instance != null)
		{
			// Turns the long into its decimal string, so 3600 becomes "3600".
			return ""+instance.getExpirationDate();
		}
		return "";
	}

	public static int nativeGetDialogStatus(int providerCode)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(providerCode);
		if (instance != null)
		{
			return instance.getDialogStatus();
		}
		return 0;
	}

	public static String nativeGetDialogResult(int providerCode)
	{
		SocialAPI instance = AppActivity.instance.getSocialAPI(providerCode);
		if (instance != null)
		{
			return instance.getDialogResult();
		}
		return "";
	}
}
