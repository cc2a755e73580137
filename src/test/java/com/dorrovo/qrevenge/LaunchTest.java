package com.dorrovo.qrevenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import engine.NativeEngine;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Before
    public void setUp()
    {
        NativeEngine.reset();
    }

    private static int indexOf(List<String> calls, String prefix, int from)
    {
        // Searching from `from` keeps the asserted order; other calls may come in between.
        for (int i = from; i < calls.size(); i++)
        {
            if (calls.get(i).startsWith(prefix))
                return i;
        }
        // Lists every call to show where the order broke.
        throw new AssertionError(prefix + " not called after " + from + " in " + calls);
    }

    @Test
    public void launchShowsTheGameSurfaceAndInitsTheEngineInOrder() throws Exception
    {
        Start.prepareDevice();
        QRevengeActivity activity = Robolectric.buildActivity(QRevengeActivity.class).create().start().resume().get();
        Start.driveRenderer(1);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The game surface is the only content view.
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof GameSurfaceView);

        List<String> calls = NativeEngine.calls();
        // Each lookup starts where the last one matched, so these calls must come in this order.
        int at = indexOf(calls, "native_onInitOS GOOGLEPLAY 35", 0);
        at = indexOf(calls, "native_onInitGameAPI 2", at);
        at = indexOf(calls, "native_onInitUUID", at);
        at = indexOf(calls, "native_onInitFS", at);
        at = indexOf(calls, "native_onSurfaceCreated", at);
        at = indexOf(calls, "native_onDisplayGeometryChanged 0 1920 1080", at);
        indexOf(calls, "native_onDrawFrame", at);
    }
}
