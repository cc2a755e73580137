// Stand-in for the licence library's ServerManagedPolicy: it only holds its context and obfuscator.
package com.google.android.vending.a;

import android.content.Context;

public class l
{
	private final Context context;
	private final a_2 obfuscator;

	public l(Context context, a_2 obfuscator)
	{
		this.context = context;
		this.obfuscator = obfuscator;
	}
}
