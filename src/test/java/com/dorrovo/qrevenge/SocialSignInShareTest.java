package com.dorrovo.qrevenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorrovo.v3x.SocialAPI;

import engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Facebook sign-in and sharing through SocialAPI's natives, provider 1, results handed back as
 * Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInShareTest
{
    private QRevengeActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // Cleared before the launch, so every call and answer the tests read belongs to this test.
        NativeEngine.reset();
        Start.prepareDevice();
        activity = Robolectric.buildActivity(QRevengeActivity.class).create().start().resume().get();
    }

    /** The screen started last must be the given one; it answers with the given result code. */
    private void answer(String action, int resultCode)
    {
        // Taking the next started screen also removes it from the queue, so a second call sees
        // only screens started after it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // Robolectric hands the result to the activity with the request code the screen was
        // started with.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
    }

    private void signIn(int resultCode)
    {
        // A second argument of 1 opens the login screen; 0 starts nothing (see the cancelled
        // test).
        assertEquals(0, SocialAPI.nativeSignIn(1, 1, "email, user_friends"));
        // Status reads 0 while the login screen is open, 200 after RESULT_OK, and 400 after a
        // cancel or a logout.
        assertEquals(0, SocialAPI.nativeGetSignInStatus(1));
        answer("com.facebook.stub.LOGIN", resultCode);
    }

    @Test
    public void signInOkGivesTokenExpiryAndGrantedPermissions()
    {
        signIn(Activity.RESULT_OK);
        assertEquals(200, SocialAPI.nativeGetSignInStatus(1));
        assertFalse(SocialAPI.nativeGetAccessToken(1).isEmpty());
        // The expiry comes back as a string of epoch milliseconds.
        assertTrue(Long.parseLong(SocialAPI.nativeGetExpirationDate(1)) > System.currentTimeMillis());
        assertTrue(SocialAPI.nativeHasPermission("email"));
        assertTrue(SocialAPI.nativeHasPermission("user_friends"));
        assertFalse(SocialAPI.nativeHasPermission("publish_actions"));
    }

    @Test
    public void signInCancelledGives400AndQuietSignInStartsNothing()
    {
        signIn(Activity.RESULT_CANCELED);
        assertEquals(400, SocialAPI.nativeGetSignInStatus(1));
        SocialAPI.nativeSignIn(1, 0, "email");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // An id that never signed in reads status 0 and an empty token.
        assertEquals(0, SocialAPI.nativeGetSignInStatus(3));
        assertEquals("", SocialAPI.nativeGetAccessToken(3));
    }

    @Test
    public void logoutGives400AndDropsTheToken()
    {
        signIn(Activity.RESULT_OK);
        SocialAPI.nativeLogout(1);
        assertEquals(400, SocialAPI.nativeGetSignInStatus(1));
        assertFalse(SocialAPI.nativeHasPermission("email"));
    }

    @Test
    public void shareLinkDoneGives200()
    {
        SocialAPI.nativePresentShareLink("{\"contentURL\":\"https://example.test/game\"}");
        // Dialog status is 0 while the share screen is open and 200 once it answers RESULT_OK.
        assertEquals(0, SocialAPI.nativeGetDialogStatus(1));
        answer("com.facebook.stub.SHARE", Activity.RESULT_OK);
        assertEquals(200, SocialAPI.nativeGetDialogStatus(1));
    }

    @Test
    public void photoUnreadableGives500AndOpensNoDialog()
    {
        // This image cannot be read, so the status goes straight to 500 and no share screen is
        // started.
        SocialAPI.nativePresentSharePhoto("{\"imageURL\":\"~missing.png\"}");
        assertEquals(500, SocialAPI.nativeGetDialogStatus(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
