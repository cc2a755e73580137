package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's AccessToken: a local token string with its expiry and granted
 * permissions. Also holds the current token; setting it tells the trackers that are tracking.
 */
public class AccessToken
{
	private static AccessToken current;

	private final String token;
	private final Set<String> permissions;
	private final long expires;

	public AccessToken(String token, Collection<String> permissions, Date expires)
	{
		this.token = token;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
		this.expires = expires.getTime();
	}

	/**
	 * Whether the token has expired.
	 */
	public boolean isExpired()
	{
		return System.currentTimeMillis() >= expires;
	}

	/**
	 * The token string.
	 */
	public String getToken()
	{
		return token;
	}

	/**
	 * The expiry date.
	 */
	public Date getExpires()
	{
		return new Date(expires);
	}

	/**
	 * The granted permissions.
	 */
	public Set<String> getPermissions()
	{
		return permissions;
	}

	/**
	 * Replaces the current token (null clears it) and tells the tracking trackers.
	 */
	public static void setCurrentAccessToken(AccessToken token)
	{
		// Trackers run at once, even for an unchanged token; the SDK broadcasts only changes.
		AccessToken old = current;
		current = token;
		AccessTokenTracker.notifyChanged(old, token);
	}
}
