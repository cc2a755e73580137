package com.google.firebase;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.internal.FirebaseDynamicLinksImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for FirebaseApp: the default app, holding the stand-in components by type.
 */
public class FirebaseApp
{
	private static FirebaseApp instance;

	private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

	private FirebaseApp()
	{
		components.put(FirebaseDynamicLinks.class, new FirebaseDynamicLinksImpl());
	}

	public static synchronized FirebaseApp getInstance()
	{
		// Made on first call; Firebase throws instead.
		if (instance == null)
			instance = new FirebaseApp();
		return instance;
	}

	/**
	 * The component of that type, or null.
	 */
	public <T> T get(Class<T> type)
	{
		return type.cast(components.get(type));
	}
}
