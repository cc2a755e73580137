package com.dorrovo.qrevenge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.dorrovo.v3x.GLESSurfaceView;

import engine.GL10Stub;
import engine.NativeEngine;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the game in Robolectric, its host here. The host's part is a device with
 * OpenGL ES 3, the storage permission granted by the user, the main expansion file in place (a
 * placeholder: the game's data is not shipped) and the GL thread driving the renderer. It prints
 * what a person would see and the calls the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    /**
     * The host's part, up to the launch.
     */
    public static void prepareDevice() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo glEs3 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 is OpenGL ES
        // 3.0; 0x20000 fails the ES 3 check.
        glEs3.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(glEs3);
        // Without this grant the launch stops at the storage permission snackbar.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The main file's name must carry the installed versionCode; a file with an older version
        // in its name is deleted at launch.
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        // The folder may already exist, since some tests call this twice; the stream below then
        // overwrites the file.
        obbDir.mkdirs();
        FileOutputStream obb = new FileOutputStream(new File(obbDir, "main." + versionCode + "." + app.getPackageName() + ".obb"));
        // The file must not be empty: an empty main file is deleted at launch like an outdated
        // one.
        obb.write(new byte[] { 'P', 'K', 3, 4 });
        obb.close();
    }

    /**
     * What the GL thread does once the surface exists: create, size, then draw frames.
     */
    public static void driveRenderer(int frames)
    {
        GL10 gl = GL10Stub.create();
        // Valid only after the activity has launched and created its GLESSurfaceView.
        GLSurfaceView.Renderer renderer = ((GameSurfaceView) GLESSurfaceView.instance).getRenderer();
        // Same order as GLSurfaceView's thread: created, then sized, then frames.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 1920, 1080);
        for (int i = 0; i < frames; i++)
            renderer.onDrawFrame(gl);
        // Runs whatever the frames posted to the main thread before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception
    {
        prepareDevice();
        QRevengeActivity activity = Robolectric.buildActivity(QRevengeActivity.class).create().start().resume().get();
        driveRenderer(3);

        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            System.out.println("screen: " + content.getChildAt(i).getClass().getName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown.
        if (dialog != null)
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (String call : NativeEngine.calls())
            System.out.println("engine: " + call);
    }
}
