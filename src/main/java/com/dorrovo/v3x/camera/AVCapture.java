/*
 * Bridges a camera preview into an OpenGL external texture for callers that use the static native*
 * entry points. Each entry point goes through the single static instance, which is the last
 * AVCapture constructed, and returns 0 when that instance or its CaptureApi is missing.
 * startCaptureSession creates the texture and a SurfaceTexture over it, then starts the camera
 * preview into it. onFrameAvailable marks a new frame. updateTexture, reached through
 * nativeTextureFromCaptureSession, latches that frame and copies its transform into the shared
 * static matrix that nativeGeTransform returns. Activity pause and resume are forwarded to the
 * CaptureApi only while a session is started.
 */
package com.dorrovo.v3x.camera;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Bundle;

import com.dorrovo.v3x.Logger;

public class AVCapture implements Application.ActivityLifecycleCallbacks, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Set by the constructor. A later AVCapture replaces it, so every native* call acts on the
     * most recently constructed one.
     */
    private static AVCapture instance;

    /**
     * Set by onFrameAvailable and cleared by updateTexture. It is volatile because those two may
     * run on different threads.
     */
    private volatile boolean frameAvailable;

    /**
     * Texture coordinate transform of the latest latched frame. updateTexture fills it in place,
     * and nativeGeTransform returns this same array.
     */
    static float[] transformMatrix = new float[16];

    private int textureId;

    private SurfaceTexture surfaceTexture;

    private CaptureApi captureApi;

    /**
     * True from the start of startCaptureSession until stopCaptureSession, even if the camera
     * failed to open. It guards both of those methods and the pause/resume forwarding.
     */
    boolean sessionStarted;

    /**
     * Latest still image decoded by the picture callback; each new picture replaces it.
     */
    static Bitmap pictureBitmap;

    public AVCapture(Activity activity) {
        instance = this;
        captureApi = new AVCaptureAPIImpl(activity);
    }

    /**
     * Returns 1 once the picture request is issued. The bitmap arrives later through
     * onPictureTaken.
     */
    public static int nativeTakePicture(int orientation) {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }
        boolean result = instance.captureApi.takePicture();
        return result ? 1 : 0;
    }

    public static int nativeGetPreviewWidth() {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }
        return instance.captureApi.getPreviewSize2().getWidth();
    }

    public static int nativeGetPreviewHeight() {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }
        return instance.captureApi.getPreviewSize2().getHeight();
    }

    public static float nativeGetHorizontalViewAngle() {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }

        // degrees to radians
        double value = Math.toRadians(instance.captureApi.getHorizontalViewAngle2());
        return (float) value;
    }

    public static float nativeGetVerticalViewAngle() {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }

        // degrees to radians
        double value = Math.toRadians(instance.captureApi.getVerticalViewAngle2());
        return (float) value;
    }

    public static float nativeGetMinZoom() {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }

        return instance.captureApi.getMinZoom();
    }

    public static float nativeGetMaxZoom()  {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }

        return instance.captureApi.getMaxZoom();
    }

    public static int nativeSetZoom(float value) {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }
        boolean result = instance.captureApi.setZoom(value);
        return result ? 1 : 0;
    }

    /**
     * Returns the texture id, or the id already in use if a session is running.
     */
    public static int nativeSetupAndStartCaptureSession(int devicePosition) {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }
        return instance.startCaptureSession(devicePosition);
    }

    public static int nativeIsCapturing() {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }
        return instance.captureApi.isCapturing() ? 1 : 0;
    }

    /**
     * Returns 0 in every case. The id passed in is the one deleted.
     */
    public static int nativeStopAndTearDownCaptureSession(int textureId) {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }
        instance.stopCaptureSession(textureId);

        return 0;
    }

    /**
     * Latches the newest frame if one is pending. The return value is always 0.
     */
    public static int nativeTextureFromCaptureSession() {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }

        instance.updateTexture();

        return 0;
    }

    public static int nativeSetDevicePosition(int value) {
        if(instance == null) {
            return 0;
        }
        if(instance.captureApi == null) {
            return 0;
        }
        boolean result = instance.captureApi.setDevicePosition(value);
        return result ? 1 : 0;
    }

    /**
     * Returns the shared array itself, so its contents change on the next successful
     * updateTexture.
     */
    public static float[] nativeGeTransform() {
        return transformMatrix;
    }

    public static void onPictureTaken(Bitmap pictureBitmap) {
        AVCapture.pictureBitmap = pictureBitmap;
    }

    /**
     * Only generates one texture name and selects unit 0; startCaptureSession binds it to the
     * external target. A GL context must be current on the calling thread.
     */
    private static int createOesTexture() {
        int[] textures = new int[1];

        GLES20.glGenTextures(1, textures, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        return textures[0];
    }

    public int startCaptureSession(final int devicePosition) {
        // A second call does nothing and returns the texture already in use.
        if(sessionStarted) {
            return textureId;
        }

        Logger.v("AVCapture", "setupAndStartCaptureSession");

        sessionStarted = true;

        textureId = createOesTexture();

        // If the extension is missing, this only logs an error and carries on.
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        Logger.i("AVCapture", "GL extensions: " + extensions);
        if(extensions.contains("OES_EGL_image_external") == false) {
            Logger.e("AVCapture", "Unsupported!");
        }

        // The texture must be bound to the external target before the SurfaceTexture is built over
        // its id.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        surfaceTexture = new SurfaceTexture(textureId);
        // The listener is set before the preview starts so that the first frame is flagged.
        surfaceTexture.setOnFrameAvailableListener(this);

        // Focus is always requested as infinity. If the camera does not list that mode, openCamera
        // leaves its default focus.
        captureApi.startPreview(devicePosition, CaptureApi.CAMERA_INFINITY_FOCUS_MODE, this.surfaceTexture);

        return textureId;
    }

    /**
     * Deletes the texture id passed in; the stored id is cleared and the SurfaceTexture released
     * either way.
     */
    public void stopCaptureSession(final int textureId) {
        if(!sessionStarted) {
            return;
        }

        sessionStarted = false;

        // The camera is closed before the texture it draws into is deleted.
        captureApi.stopPreview();

        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);

        this.textureId = 0;
        this.surfaceTexture.release();
        this.surfaceTexture = null;
    }

    /**
     * updateTexImage must run on the thread that owns the GL context the texture was made in. The
     * flag is cleared before the update, so a frame arriving during it is consumed by the next
     * call, and a failed frame waits for the next onFrameAvailable.
     */
    public void updateTexture() {
        if(surfaceTexture != null && frameAvailable) {
            frameAvailable = false;
            try {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only flags the frame. The GL update happens later in updateTexture, on the GL thread.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        Logger.v("AVCapture", "onFrameAvailable");
        frameAvailable = true;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Pause closes the camera and resume reopens it, but only while a session is started. Errors
     * are printed and swallowed so the lifecycle callback does not throw.
     */
    public void onActivityPaused(Activity activity) {
        if(sessionStarted && captureApi != null) {
            try {
                captureApi.onPause();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void onActivityResumed(Activity activity) {
        if(sessionStarted && captureApi != null) {
            try {
                captureApi.onResume();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    public void onActivityStarted(Activity activity) {

    }

    public void onActivityStopped(Activity activity) {

    }
}
