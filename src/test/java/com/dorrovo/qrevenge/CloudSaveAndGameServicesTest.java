package com.dorrovo.qrevenge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.net.Uri;

import com.dorrovo.v3x.AppActivity;
import com.dorrovo.v3x.URLRequest;
import com.dorrovo.v3x.game.GameAPI;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import engine.NativeEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveAndGameServicesTest
{
    private ActivityController<QRevengeActivity> controller;
    private QRevengeActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // Native state from an earlier test would otherwise carry over.
        NativeEngine.reset();
        // A new account each launch (initGame signs in), so the in-memory games server starts empty for it.
        GoogleSignIn.signOut(RuntimeEnvironment.getApplication());
        // A static flag that survives across tests in one JVM.
        AppActivity.GameState.saveStatus.updated = false;
        Start.prepareDevice();
        // Resume is needed because continueStartup only calls initGame after onResume.
        controller = Robolectric.buildActivity(QRevengeActivity.class).create().start().resume();
        activity = controller.get();
    }

    private int backupRequests()
    {
        // Counts BackupManager.dataChanged calls made for this package.
        return shadowOf(new BackupManager(activity)).getDataChangedCount();
    }

    /** A saved game the account already holds in the cloud, as another device left it. */
    private void cloudHolds(String name, byte[] data)
    {
        SnapshotsClient snapshots = Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
        // Opening with true creates the snapshot when the account has none.
        Snapshot snapshot = snapshots.open(name, true, 3).getResult().getData();
        snapshot.getSnapshotContents().writeBytes(data);
        snapshots.commitAndClose(snapshot, new SnapshotMetadataChange.Builder().build());
    }

    @Test
    public void saveThenLoadThroughTheLocalFile() throws Exception
    {
        // Writes GAME.SAV and asks for one backup.
        activity.cloudAPI.restoreState(new byte[] { 1, 2, 3 });

        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(activity.getFilesDir(), "GAME.SAV").toPath()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, activity.cloudAPI.saveState());
        assertEquals(1, backupRequests());
        controller.pause();
        // Pausing asks for a second backup.
        assertEquals(2, backupRequests());
    }

    @Test
    public void loadsFromTheSnapshotWhenNoFileExists() throws Exception
    {
        GoogleSignIn.signOut(activity);
        // Signed out with no local file, there is nothing to load and no update flag.
        assertNull(activity.cloudAPI.saveState());
        assertTrue(!AppActivity.GameState.saveStatus.updated);

        activity.cloudAPI.connect();
        cloudHolds("GAME.SAV", new byte[] { 4, 5 });
        // The first read after connecting pulls the snapshot and flags it as new cloud data.
        activity.cloudAPI.saveState();
        assertTrue(AppActivity.GameState.saveStatus.updated);
        assertArrayEquals(new byte[] { 4, 5 }, activity.cloudAPI.saveState());
    }

    @Test
    public void emptySaveIsRefused() throws Exception
    {
        activity.cloudAPI.restoreState(new byte[] { 6 });
        // An empty save changes nothing: not the file, not the snapshot, not the backup count.
        activity.cloudAPI.restoreState(new byte[0]);

        assertArrayEquals(new byte[] { 6 }, activity.cloudAPI.saveState());
        assertEquals(1, backupRequests());
        activity.deleteFile("GAME.SAV");
        // The snapshot still holds {6}, from the first restoreState.
        assertArrayEquals(new byte[] { 6 }, Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).open("GAME.SAV", false, 3).getResult().getData().getSnapshotContents().readFully());
    }

    @Test
    public void pickerResultLoadsTheChosenSnapshotOrNamesANewSave() throws Exception
    {
        GoogleSignIn.signOut(activity);
        // Signed out, dispatch returns 0 and starts no picker.
        assertEquals(0, activity.cloudAPI.dispatch("Saves", true, true, 5));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.cloudAPI.connect();
        cloudHolds("slot-2", new byte[] { 7 });
        assertEquals(1, activity.cloudAPI.dispatch("Saves", true, true, 5));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker's code, 9009, differs from RC_DASHBOARD, 9010, so each API can tell its own
        // result.
        assertEquals(9009, picker.requestCode);
        assertTrue(picker.intent.getStringArrayListExtra("snapshots").contains("slot-2"));
        // Picking slot-2 loads its data into the save.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_METADATA", new SnapshotMetadata("slot-2")));
        // Signed out, no local file: saveState answers what the picker loaded.
        GoogleSignIn.signOut(activity);
        assertArrayEquals(new byte[] { 7 }, activity.cloudAPI.saveState());

        activity.cloudAPI.connect();
        activity.cloudAPI.restoreState(new byte[] { 8 });
        activity.cloudAPI.dispatch("Saves", true, true, 5);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // SNAPSHOT_NEW sends the next save to a new snapshot. GAME.SAV keeps {8}.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.games.SNAPSHOT_NEW", true));
        // The local save stays the file the backup agent copies; the cloud gets a new snapshot.
        assertArrayEquals(new byte[] { 8 }, activity.cloudAPI.saveState());
        activity.cloudAPI.restoreState(new byte[] { 9 });
        // Locally there is still only GAME.SAV.
        assertArrayEquals(new String[] { "GAME.SAV" }, activity.getFilesDir().list());
        activity.cloudAPI.dispatch("Saves", true, true, 5);
        ArrayList<String> names = shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayListExtra("snapshots");
        names.removeAll(Arrays.asList("slot-2", "GAME.SAV"));
        assertEquals(1, names.size());
        // The one new name left must match this pattern.
        assertTrue(names.get(0).matches("SAVE-[0-9a-c]+\\.SAV"));
        assertArrayEquals(new byte[] { 9 }, Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).open(names.get(0), false, 3).getResult().getData().getSnapshotContents().readFully());
        // The GAME.SAV snapshot is unchanged by the save made after SNAPSHOT_NEW.
        assertArrayEquals(new byte[] { 8 }, Games.getSnapshotsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).open("GAME.SAV", false, 3).getResult().getData().getSnapshotContents().readFully());
    }

    @Test
    public void scoreReportedAndReadBackByRankAndRow()
    {
        // A fresh board keeps other tests' scores out of the ranks.
        String board = "board-" + UUID.randomUUID();
        assertEquals(1, GameAPI.nativeConnect(1));
        String first = GameAPI.nativeGetPlayerID();
        assertEquals("Player", GameAPI.nativeGetDisplayName(first, 0));
        assertEquals(1, GameAPI.nativeReportScore(board, 500, 0));
        GameAPI.nativeConnect(0);
        // Signed out, the player id is empty and reporting returns 0.
        assertEquals("", GameAPI.nativeGetPlayerID());
        assertEquals(0, GameAPI.nativeReportScore(board, 900, 0));
        GameAPI.nativeConnect(1);
        // Rank 1 is this 800, from the account after reconnecting. Rank 2 is the first player's
        // 500.
        assertEquals(1, GameAPI.nativeReportScore(board, 800, 0));

        assertEquals(2, GameAPI.nativeRetrievesScores(board, 0, 0, 0, 10));
        assertEquals(800, GameAPI.nativeGetResultScoreResults(1));
        // The -1 limit keeps trailing empty fields, so the split always yields five fields.
        String[] row = GameAPI.nativeGetResultScoresRow(2, 0).split(";", -1);
        assertEquals(5, row.length);
        assertEquals("2", row[0]);
        assertEquals(first, row[1]);
        assertEquals("Player", row[2]);
        assertEquals("500", row[3]);
        // start 1 with count 1 keeps only rank 2, so rank 1 reads -1.
        assertEquals(1, GameAPI.nativeRetrievesScores(board, 0, 0, 1, 1));
        assertEquals(-1, GameAPI.nativeGetResultScoreResults(1));
        assertEquals(500, GameAPI.nativeGetResultScoreResults(2));
        assertEquals(";;;;", GameAPI.nativeGetResultScoresRow(3, 0));

        // With no game API, the static calls answer -1, ";;;;" or 0.
        AppActivity.GameState.gameAPI = null;
        assertEquals(-1, GameAPI.nativeReportScore(board, 1, 0));
        assertEquals(-1, GameAPI.nativeRetrievesScores(board, 0, 0, 0, 10));
        assertEquals(";;;;", GameAPI.nativeGetResultScoresRow(1, 0));
        assertEquals(0, GameAPI.nativeIsSignedIn());
    }

    @Test
    public void achievementUnlockedAndShownOnTheDashboard()
    {
        GameAPI.nativeConnect(1);
        assertEquals(1, GameAPI.nativeReportAchievement("first-blood", true));
        assertEquals(1, GameAPI.nativeReportAchievement("secret", false));
        // 1 is DASHBOARD_ACHIEVEMENTS.
        assertEquals(1, GameAPI.nativeShowDashboard(1));
        assertEquals(1, GameAPI.nativeGetDashboardStatus());
        ShadowActivity.IntentForResult dashboard = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("[first-blood]", String.valueOf(dashboard.intent.getStringArrayListExtra("unlocked")));
        assertEquals("[secret]", String.valueOf(dashboard.intent.getStringArrayListExtra("revealed")));
        // A cancelled result still clears the status, because only the request code is checked.
        shadowOf(activity).receiveResult(dashboard.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, GameAPI.nativeGetDashboardStatus());
    }

    @Test
    public void contentDownloadCopiesIntoTheFilesDir() throws Exception
    {
        Uri uri = Uri.parse("content://com.google.android.gms.games/image/42");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("png".getBytes()));
        int handle = URLRequest.nativeDownloadFile(uri.toString(), "photos/42.png");

        assertEquals(200, URLRequest.nativeDownloadGetStatus(handle));
        File file = new File(URLRequest.nativeDownloadGetPath(handle));
        assertEquals(new File(activity.getFilesDir(), "42.png"), file);
        assertEquals("png", new String(Files.readAllBytes(file.toPath())));
        // The path is handed out once. A second read gives an empty string.
        assertEquals("", URLRequest.nativeDownloadGetPath(handle));
    }
}
