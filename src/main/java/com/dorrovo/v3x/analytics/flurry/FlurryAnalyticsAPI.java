package com.dorrovo.v3x.analytics.flurry;

import android.app.Activity;
import android.os.Bundle;

import com.dorrovo.v3x.AnalyticsAPI;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Flurry analytics: events with their parameters, timed events started and ended, and a session
 * while an activity is started.
 */
public class FlurryAnalyticsAPI extends AnalyticsAPI
{
	@Override
	public void trackEvent(String name, HashMap<String, String> params, Mode mode)
	{
		// End closes a timed event. Start logs a timed event. Any other mode logs a plain event.
		if (mode == Mode.End)
			FlurryAgent.endTimedEvent(name, params);
		else
			FlurryAgent.logEvent(name, params, mode == Mode.Start);
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		// Registered on the application, so a session opens and closes around every activity's
		// start and stop, not only this one.
		FlurryAgent.onStartSession(activity);
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		FlurryAgent.onEndSession(activity);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle)
	{
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}
}
