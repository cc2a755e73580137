package com.dorrovo.v3x;

import static org.junit.Assert.assertEquals;

import com.dorrovo.qrevenge.QRevengeActivity;
import com.dorrovo.qrevenge.Start;
import com.flurry.android.FlurryAgent;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndRemoteConfigTest
{
	private ActivityController<QRevengeActivity> game;

	@Before
	public void launch() throws Exception
	{
		// The agent keeps these records in static fields; they are cleared so only this launch's
		// session and events count.
		FlurryAgent.events.clear();
		FlurryAgent.openTimedEvents.clear();
		FlurryAgent.sessions = 0;
		Start.prepareDevice();
		game = Robolectric.buildActivity(QRevengeActivity.class).create().start().resume();
	}

	@Test
	public void eventsAndTimedEventsReachTheAgentWithinASession()
	{
		// Resuming the activity opened exactly one session.
		assertEquals(1, FlurryAgent.sessions);
		// Mode 0 logs a plain event, 1 opens a timed event and 2 ends it; numbers and strings both
		// reach the agent as text.
		AnalyticsAPI.nativeTrackEvent("level_won", "{\"level\":3,\"stars\":\"2\"}", 0);
		AnalyticsAPI.nativeTrackEvent("boss", "{\"id\":\"b1\"}", 1);
		assertEquals(Arrays.asList("boss"), Arrays.asList(FlurryAgent.openTimedEvents.toArray()));
		AnalyticsAPI.nativeTrackEvent("boss", "{\"won\":true}", 2);
		// Unparsable parameters still log the event, with an empty map.
		AnalyticsAPI.nativeTrackEvent("broken", "{\"level\":", 0);
		assertEquals(Arrays.asList("level_won {level=3, stars=2}", "boss {id=b1}", "boss ended {won=true}", "broken {}"), FlurryAgent.events);
		assertEquals(0, FlurryAgent.openTimedEvents.size());
		game.pause().stop();
		assertEquals(0, FlurryAgent.sessions);
	}

	@Test
	public void remoteConfigAnswersWhatItsServerSideSet()
	{
		FirebaseRemoteConfig.setValueForTest("difficulty", "hard");
		try
		{
			assertEquals("hard", AnalyticsAPI.nativeGetRemoteConfig("difficulty"));
			assertEquals("", AnalyticsAPI.nativeGetRemoteConfig("unknown"));
		}
		finally
		{
			// Cleared in finally, so a failed assertion cannot leave the value set for later
			// tests.
			FirebaseRemoteConfig.setValueForTest("difficulty", null);
		}
	}
}
