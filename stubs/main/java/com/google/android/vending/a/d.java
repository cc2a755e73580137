// Stand-in for the licence library's LicenseChecker: the licence server here always refuses.
package com.google.android.vending.a;

import android.content.Context;

public class d
{
	/** The refusal every check gets. */
	public static final int NOT_LICENSED = 0x231;

	private Context context;
	private l policy;
	private String publicKey;

	public d(Context context, l policy, String publicKey)
	{
		this.context = context;
		this.policy = policy;
		this.publicKey = publicKey;
	}

	/** checkAccess: never allowed, the callback is told at once. */
	public void a(e callback)
	{
		callback.b(NOT_LICENSED);
	}

	/** onDestroy: nothing is held open, so this only lets go of the state. */
	public void a()
	{
		context = null;
		policy = null;
		publicKey = null;
	}
}
