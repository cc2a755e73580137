/*
 * Relays a GLSurfaceView's renderer callbacks, which run on the GL thread, to native code in
 * AppActivity. When the surface is created, it reads the renderer choice from a JSON asset and
 * reads the GL renderer and version strings. It then settles whether the EGL context is kept
 * across pauses, using state shared with GLESSurfaceView, and hands native code one packed int. A
 * size change marks the surface ready and passes rotation, size and density. Each draw then counts
 * a frame and asks AppActivity to render it.
 */
package com.dorrovo.v3x;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GLESRenderer implements GLSurfaceView.Renderer {
    public int frameCount;
    /**
     * Set by onSurfaceChanged and not cleared by this class; until it is set, onDrawFrame renders
     * nothing.
     */
    public boolean surfaceReady;
    public String glRenderer;
    public String glVersion;
    /**
     * Counts onSurfaceCreated calls over this renderer's life, so a value above 1 means a GL
     * context was created again.
     */
    public int recreateCount;

    boolean preserveEglContext = false;
    /**
     * Renderer choice from the features file; only the value GL3 lets getGlMajorVersion report a
     * version above 2.
     */
    String rendererName = "GL3";

    /**
     * Returns false without counting while the surface is not ready; otherwise it raises
     * frameCount first, so the first draw after a reset to -1 gets frame 0.
     */
    public Boolean shouldDrawFrame(final GL10 gl) {
        if (!surfaceReady) {
            return false;
        }

        frameCount++;

        return true;
    }

    /**
     * Reads the whole asset, sized by available(), as UTF-8 text. If the asset can't be read, or
     * parsing fails, rendererName keeps its value; a missing presentation object also leaves it
     * unchanged, because getJSONObject throws for it. A presentation object without renderer sets
     * it back to GL3.
     */
    void loadAppFeatures(final Context context, final String appFeaturesFilename) {
        JSONObject categories;
        HashMap<String, Boolean> featuresMap = new HashMap<>();
        String json = null;

        try {
            InputStream is = context.getAssets().open(appFeaturesFilename);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        try {
            categories = new JSONObject(json);

            JSONObject presentation = categories.getJSONObject("presentation");
            if (presentation != null) {
                rendererName = presentation.optString("renderer", "GL3");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        frameCount = -1;
        surfaceReady = true;

        int r = AppActivity.instance.getWindowManager().getDefaultDisplay().getRotation();
        int d = AppActivity.instance.getResources().getDisplayMetrics().densityDpi;
        AppActivity.native_onDisplayGeometryChanged(r, width, height, d);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on every surface creation, so rendererName is current before getGlMajorVersion
        // reads it below.
        loadAppFeatures(AppActivity.instance, "AppFeatures.json");

        frameCount = -1;
        recreateCount++;

        if (recreateCount > 1) {
            Log.w("GLESRenderer", "Renderer has been re-created " + recreateCount + " times ");
        }

        // This early return skips the GL strings and native_onSurfaceCreated, so native code is
        // not told about this surface.
        if (GLESSurfaceView.instance == null) {
            Log.w("GLESRenderer", "No GLESSurfaceView!");
            return;
        }

        // Must run before getGlMajorVersion, which parses glVersion.
        queryGlStrings(gl, config);

        // Preservation was requested, yet the surface was created again, so the context was lost:
        // this is recorded in eglContextLost and preservation is turned off. Otherwise the view's
        // own setting is used on Honeycomb and later while no loss is recorded; in every other
        // case preservation is off.
        if (GLESSurfaceView.instance.preserveEglContext) {
            GLESSurfaceView.eglContextLost = true;
            GLESSurfaceView.instance.preserveEglContext = false;
            Log.w("GLESRenderer", "PreserveEGLContextOnPause failed!");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !GLESSurfaceView.eglContextLost) {
            GLESSurfaceView.instance.preserveEglContext = GLESSurfaceView.instance.getPreserveEGLContextOnPause();
        } else {
            GLESSurfaceView.instance.preserveEglContext = false;
        }

        Log.w("GLESRenderer", "PreserveEGLContextOnPause: " + GLESSurfaceView.instance.preserveEglContext);

        int layout = (AppActivity.instance.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK);

        if (isTelevision(AppActivity.instance)) {
            layout = 32;
        }
        if (Build.MODEL.startsWith("AFT")) {
            layout = 32;
        }

        // Packs the preserve flag, the screen layout and the GL major version into one int
        int p = (GLESSurfaceView.instance.preserveEglContext ? 1 : 0)
                | (layout << 8) | (getGlMajorVersion() << 16);
        // Example: preservation on, layout 3 and GL 3 give 1 | 768 | 196608 = 197377; a TV with GL
        // 2 and no preservation gives 8192 | 131072 = 139264.
        AppActivity.native_onSurfaceCreated(p);
    }

    /**
     * Parses glVersion only on KitKat and later with the GL3 renderer. The third space-separated
     * token is split at dots and its first part is taken, so OpenGL ES 3.2 followed by vendor text
     * gives 3. Fewer than three tokens, or no dot, leaves 2.
     */
    public int getGlMajorVersion() {
        int major = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && rendererName.equals("GL3")) {
            String[] parts = glVersion.split(" ");

            major = 2;
            if (parts.length >= 3) {
                String[] version = parts[2].split("\\.");
                if (version.length >= 2) {
                    major = Integer.parseInt(version[0]);
                    String minor = version[1].replaceAll("([^0-9].+)", "");
                }
            }
        }

        return major;
    }

    private void queryGlStrings(final GL10 GL10, final EGLConfig EGLConfig) {
        glRenderer = GL10.glGetString(GL10.GL_RENDERER);
        glVersion = GL10.glGetString(GL10.GL_VERSION);
    }

    /**
     * Always false before Lollipop; later, either the television or the leanback system feature
     * counts.
     */
    public boolean isTelevision(AppActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        return (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK));
    }

    @Override
    public void onDrawFrame(final GL10 gl) {
        if (shouldDrawFrame(gl)) {
            AppActivity.instance.renderFrame(frameCount);
        }
    }
}
