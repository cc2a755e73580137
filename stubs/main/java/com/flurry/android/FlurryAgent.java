// Stand-in for Flurry's analytics agent (FlurryAgent): no server. It keeps what it is given, in order.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class FlurryAgent
{
	/** Each event logged, "name {parameters}", and each timed event ended, "name ended {parameters}". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** Timed events started and not ended yet. */
	public static final Set<String> openTimedEvents = Collections.synchronizedSet(new LinkedHashSet<String>());
	/** Contexts in the session: a session runs while this is above 0. */
	public static int sessions;

	private FlurryAgent()
	{
	}

	public static synchronized void onStartSession(Context context)
	{
		sessions++;
	}

	public static synchronized void onEndSession(Context context)
	{
		if (sessions > 0)
			sessions--;
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed)
	{
		events.add(eventId + " " + new TreeMap<String, String>(parameters));
		if (timed)
			openTimedEvents.add(eventId);
	}

	/** Ends a timed event that is open; any other is not one the agent knows. */
	public static void endTimedEvent(String eventId, Map<String, String> parameters)
	{
		if (openTimedEvents.remove(eventId))
			events.add(eventId + " ended " + new TreeMap<String, String>(parameters));
	}
}
