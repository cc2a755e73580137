/*
 * Declares the camera operations AVCapture calls and the integer codes shared with the
 * implementation: device states, device positions, focus modes and flash modes. It also holds the
 * preview size bounds used when fitting a preview to the display. PreviewSize is an immutable
 * width and height pair returned by getPreviewSize2.
 */
package com.dorrovo.v3x.camera;

import android.graphics.SurfaceTexture;

public abstract class CaptureApi {

    /**
     * Inner, non-static class, so each instance must be created from an enclosing CaptureApi.
     */
    public final class PreviewSize {
        private int width;
        private int height;

        public PreviewSize(int w, int h) {
            width = w;
            height = h;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Values of deviceState in the implementation. While STARTING or STOPPING, repeated opens and
     * closes are blocked.
     */
    protected static final int CAMERA_STOPPED = 0;
    protected static final int CAMERA_STARTING = 1;
    protected static final int CAMERA_STARTED = 2;
    protected static final int CAMERA_STOPPING = 100;
    // Maximum preview resolution
    protected static final int MAX_PREVIEW_WIDTH = 1920;
    protected static final int MAX_PREVIEW_HEIGHT = 1080;

    /**
     * Values for devicePosition. openCamera treats anything other than FRONTFACING as the back
     * camera.
     */
    protected static final int CAMERA_DEVICE_POSITION_BACKFACING = 1;
    protected static final int CAMERA_DEVICE_POSITION_FRONTFACING = 2;

    protected static final int CAMERA_INFINITY_FOCUS_MODE = 0;
    protected static final int CAMERA_AUTO_FOCUS_MODE = 1;
    protected static final int CAMERA_CONTINUOUS_VIDEO_MODE = 2;

    protected static final int CAMERA_FLASH_MODE_OFF = 0;
    protected static final int CAMERA_FLASH_MODE_ON = 1;
    protected static final int CAMERA_FLASH_MODE_AUTO = 2;

    public abstract void startPreview(int devicePosition, int focusMode, SurfaceTexture previewTexture);
    public abstract void stopPreview();

    public abstract boolean isCapturing();

    public abstract float getVerticalViewAngle2();
    public abstract float getHorizontalViewAngle2();

    public abstract float getMinZoom();
    public abstract float getMaxZoom();
    public abstract boolean setZoom(float zoomValue);
    abstract boolean setDevicePosition(int value);

    public abstract PreviewSize getPreviewSize2();

    public abstract void onResume();
    public abstract void onPause();

    public abstract boolean takePicture();
}
