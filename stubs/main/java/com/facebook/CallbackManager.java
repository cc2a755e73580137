package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's CallbackManager: routes activity results to what login and
 * share registered for their request codes.
 */
public interface CallbackManager
{
	/**
	 * Returns false when nothing is registered for the request code.
	 */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	public static class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManagerImpl();
		}
	}
}
