package com.dorrovo.v3x.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import com.dorrovo.qrevenge.QRevengeActivity;
import com.dorrovo.qrevenge.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Camera capture through AVCapture's native entry points, as the engine calls them from the GL
 * thread (here the test thread), on a device with a back camera (id 0) and a front camera (id 1).
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest
{
    private static void addCamera(int id, int facing)
    {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // ShadowCamera knows only the cameras added here, each with its facing.
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void engineStartsTheAskedCameraSwitchesItAndGetsPictures() throws Exception
    {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Start.prepareDevice();
        Robolectric.buildActivity(QRevengeActivity.class).create().start().resume();

        // Before a session starts the preview width is 0.
        assertEquals(0, AVCapture.nativeGetPreviewWidth());
        AVCapture.nativeSetupAndStartCaptureSession(CaptureApi.CAMERA_DEVICE_POSITION_FRONTFACING);
        assertEquals(1, AVCapture.nativeIsCapturing());
        // Front-facing opened id 1, the camera added as front.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Switching answers 1 and reopens the camera with the matching facing.
        assertEquals(1, AVCapture.nativeSetDevicePosition(CaptureApi.CAMERA_DEVICE_POSITION_BACKFACING));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, AVCapture.nativeSetDevicePosition(CaptureApi.CAMERA_DEVICE_POSITION_FRONTFACING));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Answers 1 and leaves the picture in pictureBitmap, 4 by 3 on this device.
        assertEquals(1, AVCapture.nativeTakePicture(0));
        assertEquals(4, AVCapture.pictureBitmap.getWidth());
        assertEquals(3, AVCapture.pictureBitmap.getHeight());
    }
}
