package com.dorrovo.qrevenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorrovo.v3x.InviteAPI;
import com.google.android.gms.appinvite.AppInviteInvitation;

import engine.NativeEngine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Invitations sent through the invitation screen and received through a dynamic link.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationsTest
{
    /**
     * The "action" key is needed; without it nothing is presented.
     */
    private static final String INVITE = "{\"title\":\"Join me\",\"body\":\"A duel\",\"link\":\"https://example.test/duel\","
            + "\"image\":\"https://example.test/duel.png\",\"action\":\"Play\"}";

    @Before
    public void setUp()
    {
        NativeEngine.reset();
    }

    private static QRevengeActivity launch(Intent intent) throws Exception
    {
        // Prepared on every launch, since one test launches twice.
        Start.prepareDevice();
        return Robolectric.buildActivity(QRevengeActivity.class, intent).create().start().resume().get();
    }

    private static ShadowActivity.IntentForResult present(QRevengeActivity activity)
    {
        InviteAPI.nativeAppInviteStart(INVITE);
        // 9004 is the request code the result is matched back by.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppInviteInvitation.ACTION, started.intent.getAction());
        assertEquals(9004, started.requestCode);
        return started;
    }

    @Test
    public void invitationSentReportsEachId() throws Exception
    {
        QRevengeActivity activity = launch(null);
        ShadowActivity.IntentForResult started = present(activity);
        assertEquals("Join me", started.intent.getStringExtra("title"));
        assertEquals("A duel", started.intent.getStringExtra("message"));
        // One nativeAppInviteSent per returned id, in order.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] { "id1", "id2" }));
        assertEquals(Arrays.asList("nativeAppInviteSent id1", "nativeAppInviteSent id2"), invites());
    }

    @Test
    public void invitationCancelledSendsNoneAndMissingKeyPresentsNothing() throws Exception
    {
        QRevengeActivity activity = launch(null);
        ShadowActivity.IntentForResult started = present(activity);
        // A cancelled result carries no data and reports nothing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(), invites());
        InviteAPI.nativeAppInviteStart(INVITE.replace("\"action\"", "\"other\""));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void invitationReceivedOnStartFromADynamicLink() throws Exception
    {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.test/duel?from=ann"));
        // The link is reported with the invitationId extra. Without that extra (second launch)
        // nothing is reported.
        launch(new Intent(link).putExtra("invitationId", "inv7"));
        assertEquals(Arrays.asList("nativeAppInviteReceived https://example.test/duel?from=ann inv7"), invites());
        NativeEngine.reset();
        launch(link);
        assertEquals(Arrays.asList(), invites());
    }

    private static List<String> invites()
    {
        // Only the invitation calls, so other engine calls do not disturb the comparison.
        List<String> lines = new ArrayList<String>();
        for (String call : NativeEngine.calls())
            if (call.startsWith("nativeAppInvite"))
                lines.add(call);
        return lines;
    }
}
