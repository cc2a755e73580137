package com.dorrovo.v3x.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrovo.qrevenge.QRevengeActivity;
import com.dorrovo.qrevenge.Start;
import com.dorrovo.resources.ResourceIndex;
import com.dorrovo.v3x.GLESSurfaceView;
import com.dorrovo.v3x.google.AppDownloadAlarmReceiver;
import com.dorrovo.v3x.google.AppDownloaderService;

import engine.NativeEngine;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupGatesTest
{
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private Application app;

    @Before
    public void setUp() throws Exception
    {
        NativeEngine.reset();
        // This grants storage and places a current main file; each test undoes only the part it
        // checks.
        Start.prepareDevice();
        app = RuntimeEnvironment.getApplication();
    }

    private File mainFile(int version)
    {
        // Same path as Start.prepareDevice builds, with any version.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/main." + version + "." + app.getPackageName() + ".obb");
    }

    private static QRevengeActivity launch(Intent intent)
    {
        return Robolectric.buildActivity(QRevengeActivity.class, intent).create().start().resume().get();
    }

    private static View screen(Activity activity)
    {
        // The first child of the content view is the current screen: the splash FrameLayout or the
        // GLESSurfaceView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static int count(String call)
    {
        // Counts prefix matches, so a bare name counts its calls with any arguments.
        int n = 0;
        for (String line : NativeEngine.calls())
            n += line.startsWith(call) ? 1 : 0;
        return n;
    }

    private static String snackbarText(Activity activity)
    {
        // Null while no snackbar is shown.
        TextView text = activity.findViewById(ResourceIndex.ViewIds.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static void clickSnackbarAction(Activity activity)
    {
        ((ViewGroup) activity.findViewById(ResourceIndex.ViewIds.snackbar_text).getParent()).getChildAt(1).performClick();
    }

    /** The user answers the last request, and Android hands the result to the activity. */
    private void answerRequest(Activity activity, boolean grant)
    {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only storage is ever asked for, always with request code 9007.
        assertEquals(9007, request.requestCode);
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        if (grant)
            shadowOf(app).grantPermissions(STORAGE);
        // Robolectric does not deliver permission results, so the activity's callback is called
        // directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    @Test
    public void allowActionRequestsAndGrantStartsTheGameOnce()
    {
        shadowOf(app).denyPermissions(STORAGE);
        QRevengeActivity activity = launch(null);
        assertEquals(app.getString(ResourceIndex.StringIds.text_permission_ask_read_storage), snackbarText(activity));
        assertEquals(0, count("native_onInitFS"));

        clickSnackbarAction(activity);
        assertNull(snackbarText(activity));
        answerRequest(activity, true);
        assertTrue(screen(activity) instanceof GLESSurfaceView);
        assertEquals(2, count("native_onInitGameAPI"));

        // A repeated grant must not start the game again: both counts stay where they were.
        activity.onRequestPermissionsResult(9007, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(2, count("native_onInitGameAPI"));
        assertEquals(1, count("native_onInitFS"));
    }

    @Test
    public void denialShowsRetryAndGamepadAOrRetryRequestsAgain()
    {
        shadowOf(app).denyPermissions(STORAGE);
        QRevengeActivity activity = launch(null);
        // Gamepad A acts as the snackbar's action and requests the permission.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        answerRequest(activity, false);
        assertEquals(app.getString(ResourceIndex.StringIds.text_permission_insist_read_storage), snackbarText(activity));
        assertEquals(0, count("native_onInitFS"));

        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        clickSnackbarAction(activity);
        // A different request object proves a second request was made.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        answerRequest(activity, true);
        assertTrue(screen(activity) instanceof GLESSurfaceView);
    }

    @Test
    public void grantMadeInSettingsIsPickedUpOnResume()
    {
        shadowOf(app).denyPermissions(STORAGE);
        // The pause stands for leaving to the settings screen; the resume after the grant must
        // start the game.
        ActivityController<QRevengeActivity> controller = Robolectric.buildActivity(QRevengeActivity.class).create().start().resume().pause();
        shadowOf(app).grantPermissions(STORAGE);
        QRevengeActivity activity = controller.resume().get();
        assertTrue(screen(activity) instanceof GLESSurfaceView);
        assertEquals(1, count("native_onInitFS"));
    }

    @Test
    public void olderAndEmptyMainFilesAreDeletedAndAMissingFileIsDownloadedUnlicensed() throws Exception
    {
        // Versions 1 to 3 are older than the installed one, which is 4 here; the current file is
        // written empty, and all four must be deleted.
        for (int version = 1; version <= 3; version++)
            new FileOutputStream(mainFile(version)).close();
        new FileOutputStream(mainFile(4)).close();
        QRevengeActivity activity = launch(null);
        for (int version = 1; version <= 4; version++)
            assertFalse(mainFile(version).exists());
        assertFalse(screen(activity) instanceof GLESSurfaceView);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppDownloaderService.class.getName(), started.getComponent().getClassName());
        // Flags 0, start id 1.
        Robolectric.buildService(AppDownloaderService.class, started).create().startCommand(0, 1);
        assertEquals(app.getString(com.dorrovo.v3x.R.string.state_failed_unlicensed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("native_onInitFS"));

        // The alarm restarts the service only while the file is missing.
        shadowOf(app).clearStartedServices();
        new AppDownloadAlarmReceiver().onReceive(app, new Intent());
        assertNotNull(shadowOf(app).getNextStartedService());
        // Places the main file again, after which the alarm starts nothing.
        Start.prepareDevice();
        new AppDownloadAlarmReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingFileOfflineShowsThePiracyDialogWhichOpensTheStore()
    {
        // The delete succeeding shows that prepareDevice placed version 4.
        assertTrue(mainFile(4).delete());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No wifi and no mobile network means the game is offline.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        QRevengeActivity activity = launch(null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(ResourceIndex.StringIds.text_piracy), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button's click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
        assertFalse(screen(activity) instanceof GLESSurfaceView);
    }

    @Test
    public void licenceRefusalExpiresTheGameAndResponse291IsToleratedFiveTimes()
    {
        QRevengeActivity activity = launch(null);
        // A plain launch in this setup already reports one expiry.
        assertEquals(1, count("native_onLicenseExpired"));

        LicenseLifecycleCallbacks licence = new LicenseLifecycleCallbacks();
        licence.initLicenseCheck(activity, "device", "");
        // Five calls with 291 leave the count at one; the sixth raises it to two.
        for (int i = 0; i < 5; i++)
            licence.licenseCallback.b(291);
        assertEquals(1, count("native_onLicenseExpired"));
        licence.licenseCallback.b(291);
        assertEquals(2, count("native_onLicenseExpired"));
    }

    private void assertStopsOnSplashWith(int message)
    {
        QRevengeActivity activity = launch(null);
        // The exact class is checked: the splash is a plain FrameLayout.
        assertEquals(FrameLayout.class, screen(activity).getClass());
        assertEquals(app.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, count("native_onInitFS"));
    }

    @Test
    public void eachFailedDeviceCheckShowsTheSplashWithItsErrorAndNoGame()
    {
        // Any state other than mounted, here "unknown", stops the launch.
        ShadowEnvironment.setExternalStorageState("unknown");
        assertStopsOnSplashWith(com.dorrovo.qrevenge.R.string.text_external_storage_not_mounted);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Makes native_isCompatible return 0 for the next launch.
        NativeEngine.answer("native_isCompatible", 0);
        assertStopsOnSplashWith(com.dorrovo.qrevenge.R.string.text_device_not_compatible);

        // Also clears that answer, so only the GL version fails in the last check.
        NativeEngine.reset();
        ConfigurationInfo glEs2 = new ConfigurationInfo();
        glEs2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(glEs2);
        assertStopsOnSplashWith(com.dorrovo.qrevenge.R.string.text_device_not_compatible_es3);
    }

    @Test
    public void launchUriReachesTheEngineWithItsGcmExtra()
    {
        // The GCM extra marks the launch as coming from a push and reaches the engine after the
        // URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("qrevenge://level/3")).putExtra("GCM", "push");
        launch(intent);
        assertEquals(1, count("nativeSetPushImpact 1"));
        assertEquals(1, count("native_applicationDidFinishLaunching qrevenge://level/3 push"));

        NativeEngine.reset();
        ActivityController<QRevengeActivity> plain = Robolectric.buildActivity(QRevengeActivity.class).create().start().resume();
        assertEquals(1, count("nativeSetPushImpact 0"));
        // A launch without a URI does not call native_applicationDidFinishLaunching; a new intent
        // with one does, with "null" for the missing extra.
        assertEquals(0, count("native_applicationDidFinishLaunching"));
        plain.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("qrevenge://shop")));
        assertEquals(1, count("native_applicationDidFinishLaunching qrevenge://shop null"));
    }
}
