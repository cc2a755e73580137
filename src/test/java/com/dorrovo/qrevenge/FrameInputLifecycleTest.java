package com.dorrovo.qrevenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.provider.Settings;
import android.opengl.GLSurfaceView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dorrovo.v3x.GLESSurfaceView;
import com.dorrovo.v3x.input.GametelInputController;

import engine.GL10Stub;
import engine.NativeEngine;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Drives QRevengeActivity under Robolectric. NativeEngine stands in for the engine: calls() lists
 * each engine call as a string of name and arguments, and answer() sets what a call returns.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameInputLifecycleTest
{
    @Before
    public void setUp() throws Exception
    {
        // NativeEngine and eglContextLost are static and outlive a test, so they are cleared
        // before each launch.
        NativeEngine.reset();
        GLESSurfaceView.eglContextLost = false;
        Start.prepareDevice();
    }

    /** frames >= 0: the game turns valid and draws. Then the GL thread's queue is run. */
    private static ActivityController<QRevengeActivity> launch(int frames) throws InterruptedException
    {
        // frames < 0 skips driving the renderer, so a test can feed it frames itself.
        ActivityController<QRevengeActivity> controller = Robolectric.buildActivity(QRevengeActivity.class).create().start().resume();
        if (frames >= 0)
            Start.driveRenderer(frames);
        // queueEvent runs after anything already queued for the GL thread. Waiting for it lets the
        // reset below also drop calls that launch queued. After 5 s the wait gives up without
        // failing.
        CountDownLatch queued = new CountDownLatch(1);
        GLESSurfaceView.instance.queueEvent(queued::countDown);
        queued.await(5, TimeUnit.SECONDS);
        NativeEngine.reset();
        return controller;
    }

    /**
     * Matches whole lines only, so the arguments must be exact.
     */
    private static int count(String call)
    {
        int n = 0;
        for (String line : NativeEngine.calls())
            n += line.equals(call) ? 1 : 0;
        return n;
    }

    /** Waits at most 5 s. */
    private static void awaitCall(String call) throws InterruptedException
    {
        // 500 tries of 10 ms. The assert needs exactly one call, so a second call also fails.
        for (int i = 0; i < 500 && count(call) == 0; i++)
            Thread.sleep(10);
        assertEquals(call, 1, count(call));
    }

    @Test
    public void frameLoopDrawsEachFrameAndPollsEverySixtieth() throws Exception
    {
        // The renderer is left undriven so the test sees surface creation and the first frames
        // itself.
        launch(-1);
        GL10 gl = GL10Stub.create();
        GLSurfaceView.Renderer renderer = ((GameSurfaceView) GLESSurfaceView.instance).getRenderer();
        renderer.onSurfaceCreated(gl, null);
        // preserve 1 | normal layout (2) << 8 | GL 3 << 16
        assertEquals(1, count("native_onSurfaceCreated " + (1 | 2 << 8 | 3 << 16)));
        renderer.onDrawFrame(gl);
        assertEquals(0, count("native_onDrawFrame")); // not sized yet
        renderer.onSurfaceChanged(gl, 800, 480);

        // With 1 answered here, the view ends up immersive sticky (checked below).
        NativeEngine.answer("native_onEnterFullscreen", 1);
        // The sixtieth-frame work runs on frame 0 and frame 60, so 61 frames make 2 calls each.
        for (int i = 0; i < 61; i++)
            renderer.onDrawFrame(gl);
        assertEquals(61, count("native_onDrawFrame"));
        assertEquals(2, count("native_onEnterFullscreen"));
        assertEquals(2, count("native_hasAppNotifications"));
        assertEquals(2, count("native_onJoystickSetup"));
        assertTrue((GLESSurfaceView.instance.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void backIsConsumedOnMinusOneElseQuits() throws Exception
    {
        // Back is consumed (true) while the engine answers -1. On 0 the activity finishes.
        QRevengeActivity activity = launch(1).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        NativeEngine.answer("native_onQuitRequested", -1);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());
        NativeEngine.answer("native_onQuitRequested", 0);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    private static KeyEvent buttonA(int action)
    {
        // Device id 7 matches the pad registered in gamepadButtonStickAndHatReachTheEngine.
        return new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * axisValues come in pairs of axis and value; an odd count throws. Axes not given read 0.
     */
    private static MotionEvent stick(InputDevice device, int... axisValues)
    {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2)
            coords.setAxisValue(axisValues[i], axisValues[i + 1]);
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        // getDevice() then returns this device with its motion ranges.
        shadowOf(event).setDevice(device);
        return event;
    }

    @Test
    public void gamepadButtonStickAndHatReachTheEngine() throws Exception
    {
        InputDeviceBuilder pad = InputDeviceBuilder.newBuilder().setId(7)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // Ranges of -1..1 on X, Y and both triggers.
        for (int axis : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER })
            pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0);
        InputDevice device = pad.build();
        shadowOf((InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE)).addInputDevice(device);
        QRevengeActivity activity = launch(1).get();

        // A is button 2 of player 0; its release is the controller's, not a key event
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, buttonA(KeyEvent.ACTION_DOWN)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, buttonA(KeyEvent.ACTION_UP)));
        assertEquals(1, count("native_onJoystickButton 2 128"));
        assertEquals(1, count("native_onJoystickButton 2 0"));
        // 96 is KEYCODE_BUTTON_A. Only the press reaches the engine as a key event.
        assertEquals(1, count("native_onKeyEvent 96 0"));
        assertEquals(0, count("native_onKeyEvent 96 1"));

        // left stick right and up, left trigger pulled
        assertTrue(activity.onGenericMotionEvent(stick(device, MotionEvent.AXIS_X, 1, MotionEvent.AXIS_Y, -1, MotionEvent.AXIS_LTRIGGER, 1)));
        // Values map as (v + 1) * 32767: -1 gives 0, 0 gives 32767 (centre), 1 gives 65534.
        assertEquals(1, count("native_onJoystickAxisMoved 0 65534 0"));
        assertEquals(1, count("native_onJoystickAxisMoved 2 65534 32767"));
        assertEquals(1, count("native_onJoystickButton 12 128"));

        // hat right presses button 7; back to centre releases it once
        activity.onGenericMotionEvent(stick(device, MotionEvent.AXIS_HAT_X, 1));
        // Two centre events in a row: the release is sent on the change only, not again.
        activity.onGenericMotionEvent(stick(device));
        activity.onGenericMotionEvent(stick(device));
        assertEquals(1, count("native_onJoystickButton 7 128"));
        assertEquals(1, count("native_onJoystickButton 7 0"));

        // a pad with no trigger, brake/gas or Z/RZ range: its triggers read as released
        NativeEngine.reset();
        // Same id 7 but no ranges, so both triggers are released: axis pair 2 at centre and
        // buttons 12 and 14 up.
        activity.onGenericMotionEvent(stick(InputDeviceBuilder.newBuilder().setId(7).setSources(InputDevice.SOURCE_JOYSTICK).build(), MotionEvent.AXIS_X, 1));
        assertEquals(1, count("native_onJoystickAxisMoved 2 32767 32767"));
        assertEquals(1, count("native_onJoystickButton 12 0"));
        assertEquals(1, count("native_onJoystickButton 14 0"));
    }

    @Test
    public void gametelIsCheckedOnResumeWithOrWithoutADefaultInputMethod() throws Exception
    {
        ActivityController<QRevengeActivity> controller = launch(1);
        QRevengeActivity activity = controller.get();
        // joined as onCreate joins it below API 18
        GametelInputController gametel = new GametelInputController();
        gametel.init(activity, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(gametel);
        // This resume check runs before any default input method is set and must report no
        // connection.
        controller.pause().resume();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.fructel.gametel/.Ime");
        activity.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
        // Runs the input-method-changed receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("native_onJoystickConnected 16 0 255"));
    }

    @Test
    public void touchIsSentScaled() throws Exception
    {
        launch(1);
        // The scales are swapped into the coordinates: 10 * 2 = 20.0 and 20 * 0.5 = 10.0.
        GLESSurfaceView.scaleX = 2f;
        GLESSurfaceView.scaleY = 0.5f;
        assertTrue(GLESSurfaceView.instance.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        assertEquals(1, count("native_onTouchEvent 0 0 20.0 10.0"));
    }

    @Test
    public void sensorReadingIsSentOnceAndListenerFollowsPauseAndResume() throws Exception
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<QRevengeActivity> controller = launch(-1);
        // The reading is sent before any frame. Two frames still pass it to the engine only once.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build());
        Start.driveRenderer(2);
        assertEquals(1, count("native_onAccelerometerValues 0 1.0 2.0 3.0"));

        controller.pause();
        // Pause unregisters the listener and resume registers exactly one again.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void gyroscopeStepIsTheIntervalAndZeroAfterStartOrResume() throws Exception
    {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        ActivityController<QRevengeActivity> controller = launch(-1);
        // Ten hours in nanoseconds, so the step can be seen to ignore a large absolute time.
        long hours = 10 * 3600 * 1000000000L;
        // 0 stands for a pause and resume. Steps: first reading 0.0, then 16 ms later 0.016, then
        // after the resume 0.0 again despite the 10-hour gap.
        for (long time : new long[] { hours, hours + 16000000, 0, 2 * hours })
        {
            if (time == 0)
                controller.pause().resume();
            else
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[] { 1, 2, 3 }).setTimestamp(time).build());
            Start.driveRenderer(1);
        }
        assertEquals(2, count("native_onGyroscopeValues 0 1.0 2.0 3.0 0.0"));
        assertEquals(1, count("native_onGyroscopeValues 0 1.0 2.0 3.0 0.016"));
    }

    @Test
    public void pauseAndResumeReachTheEngine() throws Exception
    {
        ActivityController<QRevengeActivity> controller = launch(1);
        controller.pause();
        // native_onPause reaches the engine asynchronously, so it is polled for. Stop and start
        // are counted at once.
        awaitCall("native_onPause");
        // player 0's last axis centred and last button released
        assertEquals(1, count("native_onJoystickAxisMoved 2 32767 32767"));
        assertEquals(1, count("native_onJoystickButton 17 0"));
        controller.stop();
        assertEquals(1, count("native_onStop"));
        controller.start();
        assertEquals(1, count("native_onStart"));
        controller.resume();
        awaitCall("native_onResume rlxApplication QRevengeActivity");
    }

    /** Not a Proxy: that initialises EGL10, so the native EGLImpl. */
    private static class FakeEgl implements EGL10
    {
        /**
         * Same order as each row of sizes.
         */
        static final int[] NAMES = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE };
        final EGLConfig[] configs;
        private final int[][] sizes;

        /**
         * One row of sizes per config, in NAMES order.
         */
        FakeEgl(int[]... sizes)
        {
            this.sizes = sizes;
            configs = new EGLConfig[sizes.length];
            for (int i = 0; i < sizes.length; i++)
                configs[i] = new EGLConfig() {};
        }

        /**
         * Ignores the requested attributes and offers every config, so the chooser's own size
         * checks decide.
         */
        public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int n, int[] count)
        {
            if (c != null)
                System.arraycopy(configs, 0, c, 0, n);
            count[0] = configs.length;
            return true;
        }

        /**
         * Configs are found by identity. Names outside NAMES leave value unchanged.
         */
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int name, int[] value)
        {
            for (int i = 0; i < NAMES.length; i++)
                value[0] = NAMES[i] == name ? sizes[Arrays.asList(configs).indexOf(c)][i] : value[0];
            return true;
        }

        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] count) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int w) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface r, EGLSurface w, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }

    @Test
    public void configChooserFallsBackToDepth16ThenNull() throws Exception
    {
        launch(-1);
        // The chooser the view set is read from GLSurfaceView's private field.
        Field field = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
        field.setAccessible(true);
        GLSurfaceView.EGLConfigChooser chooser = (GLSurfaceView.EGLConfigChooser) field.get(GLESSurfaceView.instance);
        // asked: 8888, depth 24, stencil 8; sizes: r, g, b, a, depth, stencil
        int[] rgb565 = { 5, 6, 5, 0, 24, 8 }, depth16 = { 8, 8, 8, 8, 16, 8 }, noStencil = { 8, 8, 8, 8, 24, 0 };
        FakeEgl egl = new FakeEgl(rgb565, depth16, noStencil);
        // Only depth16 keeps 8888 colour and stencil 8, so it wins over the other two.
        assertSame(egl.configs[1], chooser.chooseConfig(egl, null));
        // Neither config is acceptable, so the chooser gives null.
        assertNull(chooser.chooseConfig(new FakeEgl(rgb565, noStencil), null));
    }
}
