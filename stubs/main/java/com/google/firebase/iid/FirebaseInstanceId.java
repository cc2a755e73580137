package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for FirebaseInstanceId: one push token for this install, made on first request.
 */
public class FirebaseInstanceId
{
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private String token;

	public static FirebaseInstanceId getInstance()
	{
		return instance;
	}

	public synchronized String getToken()
	{
		// Never null here; Firebase returns null until ready.
		if (token == null)
			token = UUID.randomUUID().toString();
		return token;
	}
}
