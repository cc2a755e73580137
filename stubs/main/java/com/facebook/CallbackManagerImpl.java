package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in glue behind CallbackManager.Factory.create(): keeps, per request code, what to run
 * when that code's activity result arrives. Registering a code again replaces the earlier one.
 */
public class CallbackManagerImpl implements CallbackManager
{
	public interface Callback
	{
		boolean onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	public void registerCallback(int requestCode, Callback callback)
	{
		callbacks.put(requestCode, callback);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Callback callback = callbacks.get(requestCode);
		if (callback == null)
			return false;
		return callback.onActivityResult(resultCode, data);
	}
}
