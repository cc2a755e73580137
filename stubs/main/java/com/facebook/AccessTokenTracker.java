package com.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's AccessTokenTracker: while tracking, it is told whenever the
 * current access token changes.
 */
public abstract class AccessTokenTracker
{
	/**
	 * A tracker here waits for startTracking(), unlike the SDK's, which starts on construction.
	 */
	private static final List<AccessTokenTracker> tracking = new ArrayList<AccessTokenTracker>();

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	/**
	 * Starts tracking; starting again while tracking does nothing.
	 */
	public void startTracking()
	{
		synchronized (tracking)
		{
			if (!tracking.contains(this))
				tracking.add(this);
		}
	}

	/**
	 * Stops tracking.
	 */
	public void stopTracking()
	{
		synchronized (tracking)
		{
			tracking.remove(this);
		}
	}

	static void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
	{
		// A copy, so a tracker may start or stop tracking from its callback.
		List<AccessTokenTracker> trackers;
		synchronized (tracking)
		{
			trackers = new ArrayList<AccessTokenTracker>(tracking);
		}
		for (AccessTokenTracker tracker : trackers)
			tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
	}
}
