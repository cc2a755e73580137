// Stand-in for Firebase Remote Config: no server. It holds in memory the values its server side has set, which only a test's own call does.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig
{
	private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

	private final Map<String, String> values = new HashMap<String, String>();

	public static FirebaseRemoteConfig getInstance()
	{
		return instance;
	}

	/**
	 * For tests only: the server side sets a value for the key (null: removes it).
	 */
	public static void setValueForTest(String key, String value)
	{
		synchronized (instance.values)
		{
			if (value == null)
				instance.values.remove(key);
			else
				instance.values.put(key, value);
		}
	}

	/**
	 * The value for the key, or "" when the server side set none.
	 */
	public String getString(String key)
	{
		synchronized (values)
		{
			String value = values.get(key);
			return value != null ? value : "";
		}
	}
}
