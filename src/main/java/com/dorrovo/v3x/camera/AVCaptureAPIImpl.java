/*
 * Drives a device camera through the android.hardware.Camera API on behalf of AVCapture.
 * startPreview records the requested position, focus mode and target texture, then calls
 * openCamera. openCamera finds the camera, picks a preview size fitted to the display, sets focus,
 * antibanding, zoom and stabilization, and starts streaming into the texture. A deviceState field
 * steps through STARTING, STARTED, STOPPING and STOPPED so that repeated open or close calls are
 * ignored. Pause, resume and switching position all reuse closeCamera and openCamera. Stills are
 * taken asynchronously, decoded to a Bitmap and handed to AVCapture.
 */
package com.dorrovo.v3x.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import com.dorrovo.v3x.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AVCaptureAPIImpl extends CaptureApi {

    Context context;
    PreviewSize previewSize = new PreviewSize(0, 0);

    private Camera camera;
    private int devicePosition;
    private int focusMode;
    private int flashMode;
    private SurfaceTexture previewTexture;
    /**
     * Starts at 0, which is CAMERA_STOPPED, so the first openCamera proceeds.
     */
    private int deviceState;
    /**
     * Runs after takePicture. It decodes the JPEG bytes, the picture format that openCamera
     * requests, into a Bitmap.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            AVCapture.onPictureTaken(BitmapFactory.decodeByteArray(data, 0, data.length));
            // The camera stops its preview once the picture is taken.
            camera.startPreview();
        }
    };

    public AVCaptureAPIImpl(Context context) {
        this.context = context;
    }

    private void setDeviceState(int deviceState) {
        Logger.v("AVCaptureImpl", "setDeviceState " + this.deviceState + " -> " + deviceState);
        this.deviceState = deviceState;
    }

    /**
     * Keeps only the sizes within maxWidth x maxHeight whose height equals width *
     * aspectRatio.height / aspectRatio.width in integer math. It returns the smallest that reaches
     * w x h; otherwise the largest that doesn't; otherwise the first listed size. Example: with
     * aspect 4000x3000, limits 1920x1080 and a request of 1920x1080, 1440x1080 passes the ratio
     * test (1440*3000/4000 = 1080) but is narrower than 1920, while 1920x1080 fails it
     * (1920*3000/4000 = 1440).
     */
    public static Camera.Size chooseOptimalSize(List<Camera.Size> sizes, int w, int h, int maxWidth, int maxHeight, Camera.Size aspectRatio) {
        // Collect the supported resolutions with the requested aspect ratio, split by whether they reach the requested size
        List<Camera.Size> bigEnough = new ArrayList<Camera.Size>();
        List<Camera.Size> smallEnough = new ArrayList<Camera.Size>();
        int ww = aspectRatio.width;
        int hh = aspectRatio.height;
        for (Camera.Size option : sizes) {
            if (option.width <= maxWidth && option.height <= maxHeight && option.height == option.width * hh / ww) {
                if (option.width >= w && option.height >= h) 
                    bigEnough.add(option);
                else
                    smallEnough.add(option);
            }
        }

        // Pick the smallest of those, assuming we found any
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new AreaComparator());
        } else if (smallEnough.size() > 0) {
            // No matching size reaches the request, so the biggest one below it is taken.
            return Collections.max(smallEnough, new AreaComparator());
        } else {
            // Reached when no size matches the ratio within the limits. The list must not be
            // empty.
            return sizes.get(0);
        }
    }

    // Find the ID of the front facing camera
    private int getFrontCameraId() {
        // -1 means no front camera, and openCamera then goes straight to STOPPED.
        int id = -1;

        int cameraCount = Camera.getNumberOfCameras();
        for(int i = 0; i < cameraCount; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        return id;
    }

    // Find the ID of the rear facing camera
    private int getBackCameraId() {
        int id = -1;

        int cameraCount = Camera.getNumberOfCameras();
        for(int i = 0; i < cameraCount; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * context must be an Activity. Otherwise the cast throws inside openCamera's try, which
     * releases the camera and sets the state to STOPPED.
     */
    Activity getActivity() {
        return (Activity) context;
    }

    @Override
    public float getHorizontalViewAngle2() {
        // Reads the live parameters only while the camera is started. Otherwise it returns a fixed
        // fallback angle in degrees, which AVCapture converts to radians.
        if(camera != null && deviceState == CAMERA_STARTED) {
            return camera.getParameters().getHorizontalViewAngle();
        }

        return 59.63f;
    }

    @Override
    public float getVerticalViewAngle2() {
        if(camera != null && deviceState == CAMERA_STARTED) {
            return camera.getParameters().getVerticalViewAngle();
        }
        return 59.63f;
    }

    @Override
    public void stopPreview() {
        Logger.v("AVCaptureImpl", "stopPreview");

        closeCamera();
    }

    @Override
    public boolean isCapturing() {
        return camera != null && deviceState == CAMERA_STARTED;
    }

    private void closeCamera() {
        // Ignored when already stopping or stopped, so repeated calls do nothing.
        if(deviceState == CAMERA_STOPPING || deviceState == CAMERA_STOPPED) {
            return;
        }

        setDeviceState(CAMERA_STOPPING);

        Logger.v("AVCaptureImpl", "closeCamera");

        // With no camera open, the state is left at STOPPING. openCamera does not block on that
        // state, so a later open still runs.
        if(camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            setDeviceState(CAMERA_STOPPED); // set only when successful
        }
    }

    @SuppressWarnings("deprecation")
    private void openCamera() {
        // Ignored while starting or started. Both STOPPED and STOPPING allow a new open.
        if(deviceState == CAMERA_STARTING || deviceState == CAMERA_STARTED) {
            return;
        }

        Logger.v("AVCaptureImpl", "openCamera");

        setDeviceState(CAMERA_STARTING);

        try {
            int cameraId;
            // Any position other than front-facing, including unknown values, selects the back
            // camera.
            if(devicePosition == CAMERA_DEVICE_POSITION_FRONTFACING) {
                cameraId = getFrontCameraId();
            } else {
                cameraId = getBackCameraId();
            }

            if(cameraId == -1) {
                // no matching camera, jump to stopped
                setDeviceState(CAMERA_STOPPED);
                return;
            }

            camera = Camera.open(cameraId);

            Camera.Parameters params = camera.getParameters();
            params.setPictureFormat(ImageFormat.JPEG);
            params.setJpegQuality(100);

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            int cameraRotation = info.orientation;

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point displaySize = new Point(display.getWidth(), display.getHeight());

            // dimensions are swapped when the camera sensor is rotated relative to the display
            boolean swapped;
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    swapped = (cameraRotation == 90 || cameraRotation == 270);
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    swapped = (cameraRotation == 0 || cameraRotation == 180);
                    break;
                default:
                    Logger.v("AVCaptureImpl", "Display rotation is invalid: " + displayRotation);
                    swapped = false;
            }
            // Example: a 1080x1920 portrait display at ROTATION_0 with a sensor mounted at 90
            // degrees counts as swapped. That gives a wanted size and a limit of 1920x1080 in
            // sensor orientation, which the clamps below leave unchanged.
            int maxWPreviewSize = displaySize.x;
            int maxHPreviewSize = displaySize.y;
            int wPreviewSize = displaySize.x;
            int hPreviewSize = displaySize.y;
            if (swapped) {
                maxWPreviewSize = displaySize.y;
                maxHPreviewSize = displaySize.x;
                int tmp = hPreviewSize;
                hPreviewSize = wPreviewSize;
                wPreviewSize = tmp;
            }
            // const for max preview size
            if (maxWPreviewSize > MAX_PREVIEW_WIDTH) {
                maxWPreviewSize = MAX_PREVIEW_WIDTH;
            }
            if (maxHPreviewSize > MAX_PREVIEW_HEIGHT) {
                maxHPreviewSize = MAX_PREVIEW_HEIGHT;
            }

            List<Camera.Size> preview_sizes = camera.getParameters().getSupportedPreviewSizes();
            String log_str = "{";
            for (int i = 0; i < preview_sizes.size(); i++) {
                log_str += preview_sizes.get(i).width + "x" + preview_sizes.get(i).height + ", ";
            }
            log_str += "}";
            // The supported size with the largest area sets the aspect ratio that
            // chooseOptimalSize keeps.
            Camera.Size preview_size = Collections.max(preview_sizes, new AreaComparator());
            Logger.v("AVCaptureImpl", "chooseOptimalSize() for landscape:" + swapped + ": " + log_str);
            preview_size = chooseOptimalSize(preview_sizes, wPreviewSize, hPreviewSize, maxWPreviewSize, maxHPreviewSize, preview_size);
            Logger.v("AVCaptureImpl", "maxPreview size: " + wPreviewSize + "x" + hPreviewSize);
            Logger.v("AVCaptureImpl", "Preview size: " + preview_size.width + "x" + preview_size.height);
            params.setPreviewSize(preview_size.width, preview_size.height);

            List<String> focusModes = params.getSupportedFocusModes();
            log_str = "{";
            for (int i = 0; i < focusModes.size(); i++) {
                log_str += focusModes.get(i) + ", ";
            }
            log_str += "}";

            Logger.v("AVCaptureImpl", "focusMode(" + focusMode + ") :" + log_str);
            // A mode the camera does not list is skipped, which leaves its default focus. An
            // unknown focusMode value sets nothing.
            switch(focusMode) {
                case CAMERA_AUTO_FOCUS_MODE: {
                    if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
                break;
                case CAMERA_CONTINUOUS_VIDEO_MODE: {
                    if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                }
                break;

                case CAMERA_INFINITY_FOCUS_MODE: {
                    if(focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    }
                }
                break;
            }

            params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);

            // Zoom is reset to its first step on every open.
            if(params.isZoomSupported()) {
                params.setZoom(0);
            }
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if(params.isVideoStabilizationSupported()) {
                    params.setVideoStabilization(true);
                }
            }
            // If the camera rejects the parameter set, the error is printed and ignored. The
            // preview then starts with the camera's current settings.
            try {
                camera.setParameters(params);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Throws IOException if the texture can't be attached; the handler below deals with
            // it.
            camera.setPreviewTexture(previewTexture);

            camera.startPreview();

            // Records the size the camera actually applied, which getPreviewSize2 returns. It
            // stays 0x0 until the first successful open.
            Camera.Size psize = camera.getParameters().getPreviewSize();
            previewSize = new PreviewSize(psize.width, psize.height);
            setDeviceState(CAMERA_STARTED); // set only if success
        } catch (IOException exception) {
            // Both handlers release any opened camera and then force STOPPED, because closeCamera
            // leaves STOPPING when no camera was opened.
            closeCamera();
            setDeviceState(CAMERA_STOPPED);
            Logger.v("AVCaptureImpl", "setPreviewTexture failed");
        } catch (Throwable throwable) {
            closeCamera();
            setDeviceState(CAMERA_STOPPED);
            Logger.v("AVCaptureImpl", throwable.getMessage());
        }
    }

    @Override
    public void startPreview(int devicePosition, int focusMode, SurfaceTexture texture) {
        Logger.v("AVCaptureImpl", "startPreview");

        // These values are stored so that onResume and setDevicePosition can reopen with the same
        // focus mode and texture.
        this.devicePosition = devicePosition;
        this.focusMode = focusMode;
        this.previewTexture = texture;

        openCamera();
    }

    @Override
    public void onPause() {
        // Only onPause and onResume lock this instance, so they exclude each other but not
        // startPreview or setDevicePosition.
        synchronized (this) {
            closeCamera();
        }
    }

    @Override
    public void onResume() {
        synchronized (this) {
            openCamera();
        }
    }

    @Override
    public PreviewSize getPreviewSize2() {
        return previewSize;
    }

    @Override
    public boolean takePicture() {
        // Returns false unless the camera is streaming.
        if(deviceState != CAMERA_STARTED) {
            return false;
        }

        String flashMode = null;

        // Nothing in this class assigns flashMode, so it stays 0 and the OFF branch is taken.
        switch (this.flashMode)
        {
        case CAMERA_FLASH_MODE_OFF:
            flashMode = Camera.Parameters.FLASH_MODE_OFF;
            break;

        case CAMERA_FLASH_MODE_ON:
            flashMode = Camera.Parameters.FLASH_MODE_ON;
            break;

        case CAMERA_FLASH_MODE_AUTO:
            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
            break;

        default:
            return false;
        }

        Camera.Parameters params = camera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        // Devices without a flash report null, and the flash setting is then left unchanged.
        if(flashModes != null) {
            for(String mode : flashModes) {
                if(flashMode.equals(mode) ) {
                    params.setFlashMode(mode);
                }
            }
        }
        camera.setParameters(params);

        // Asynchronous: only the JPEG callback is given, and the result arrives in
        // pictureCallback.
        camera.takePicture(null, null, null, pictureCallback);
        return true;
    }

    @Override
    boolean setDevicePosition(int value) {
        Logger.v("AVCaptureImpl", "setDevicePosition " + value);

        // The old camera is released before the new one is opened. The result reports whether the
        // new position is streaming.
        closeCamera();
        devicePosition = value;

        openCamera();

        return isCapturing();
    }

    @Override
    public float getMinZoom()  {
        // The zoom range is fixed at 1, and setZoom reports failure.
        return 1.0f;
    }

    @Override
    public float getMaxZoom()  {
        return 1.0f;
    }

    @Override
    public boolean setZoom(float value) {
        return false;
    }

    /**
     * Orders camera sizes by pixel count.
     */
    static class AreaComparator implements Comparator<Camera.Size> {

        public int compare(Camera.Size size1, Camera.Size size2) {
            return compareArea(size1, size2);
        }

        public int compareArea(Camera.Size size1, Camera.Size size2) {
            // Areas are multiplied as long so that large dimensions can't overflow int. signum
            // turns the difference into -1, 0 or 1.
            return Long.signum((long) size1.width * size1.height - (long) size2.width * size2.height);
        }
    }
}
