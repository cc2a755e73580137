package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for GoogleSignIn. There is no sign-in server: signing in gives the device's one local
 * account, which stays signed in until signed out.
 */
public class GoogleSignIn
{
	private static GoogleSignInAccount account;

	/**
	 * The signed-in account, or null.
	 */
	public static GoogleSignInAccount getLastSignedInAccount(Context context)
	{
		return account;
	}

	public static Task<GoogleSignInAccount> silentSignIn(Context context)
	{
		if (account == null)
			account = new GoogleSignInAccount(UUID.randomUUID().toString(), "Player");
		return new Task<GoogleSignInAccount>(account, null);
	}

	public static void signOut(Context context)
	{
		account = null;
	}
}
