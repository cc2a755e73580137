/*
 * Collects accelerometer and gyroscope readings while AppActivity.instance runs and forwards them
 * to native code on request. Callbacks for that activity register the listener on create and
 * resume and unregister it on pause; callbacks for other activities are ignored. The listener only
 * stores the latest values and sets an update flag. dispatchSensorValues sends each flagged
 * reading once, with the current display rotation, and clears its flag. resumeCount, kept at 0 or
 * 1, makes a second resume without a pause do nothing.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.WindowManager;

public class SensorHandler implements Application.ActivityLifecycleCallbacks {
    private Context context;
    private SensorManager sensorManager;
    private int resumeCount;
    /**
     * Entries 0 to 2 hold the axes, 3 the previous event time and 4 the latest event time in
     * nanoseconds; the gyroscope's are doubles, since a float cannot hold a nanosecond time to the
     * millisecond once the device has run for a while.
     */
    public double[] gyroscopeValues = new double[5];
    /**
     * Same layout as gyroscopeValues but in floats; dispatchSensorValues forwards only entries 0
     * to 2.
     */
    public float[] accelerometerValues = new float[5];
    /**
     * Set to 1 by the listener and back to 0 on dispatch. Events between dispatches overwrite each
     * other, so only the latest one is sent.
     */
    public int accelerometerUpdated = 0;
    public int gyroscopeUpdated = 0;

    public SensorHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == AppActivity.instance) {
            pauseSensors();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == AppActivity.instance) {
            resumeSensors();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (activity == AppActivity.instance) {
            resumeSensors();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    private final SensorEventListener sensorListener = new SensorEventListener() {

        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }

        // The stored latest time moves into the previous slot before the new one is written, so
        // entries 3 and 4 hold the last two event times since the resume.
        public void onSensorChanged(final SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues[0] = event.values[0];
                accelerometerValues[1] = event.values[1];
                accelerometerValues[2] = event.values[2];
                accelerometerValues[3] = accelerometerValues[4];
                accelerometerValues[4] = event.timestamp;
                accelerometerUpdated = 1;
            } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                gyroscopeValues[0] = event.values[0];
                gyroscopeValues[1] = event.values[1];
                gyroscopeValues[2] = event.values[2];
                gyroscopeValues[3] = gyroscopeValues[4];
                gyroscopeValues[4] = event.timestamp;
                gyroscopeUpdated = 1;
            }
        }
    };

    /**
     * Display rotation read at each dispatch, one of the Surface rotation constants.
     */
    private int lastRotation;

    /**
     * Gyroscope example: times of 1,000,000,000 and 1,020,000,000 ns give 20,000,000 * 1e-9 = 0.02
     * seconds as the time step.
     */
    public void dispatchSensorValues() {
        lastRotation = ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE)))
                .getDefaultDisplay().getRotation();

        if (accelerometerUpdated != 0) {
            accelerometerUpdated = 0;
            AppActivity.native_onAccelerometerValues(lastRotation,
                    accelerometerValues[0], accelerometerValues[1], accelerometerValues[2]);
        }

        if (gyroscopeUpdated != 0) {
            gyroscopeUpdated = 0;
            // With no previous event since the sensors were resumed the time step is 0.
            AppActivity.native_onGyroscopeValues(lastRotation,
                    (float) gyroscopeValues[0], (float) gyroscopeValues[1], (float) gyroscopeValues[2],
                    gyroscopeValues[3] == 0 ? 0
                            : (float) ((gyroscopeValues[4] - gyroscopeValues[3]) * 0.000000001));
        }
    }

    /**
     * Does nothing unless resumed, so an unmatched pause never touches sensorManager, which is
     * fetched only on the first resume.
     */
    private void pauseSensors() {
        if (resumeCount == 0) {
            return;
        }

        --resumeCount;

        Logger.v("SensorEventAPI", "pauseSensors");

        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * Returns early when already resumed, as when onActivityCreated is followed by
     * onActivityResumed, so sensors are registered once per pause.
     */
    private void resumeSensors() {
        if (resumeCount == 1) {
            return;
        }
        Logger.v("SensorEventAPI", "resumeSensors");

        ++resumeCount;
        // Times from before the pause are dropped, so the first step after it is not its length.
        gyroscopeValues[3] = gyroscopeValues[4] = 0;

        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }

        // Each sensor is registered only if the device has it; both share one listener, which
        // tells them apart by sensor type.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            Logger.v("SensorEventAPI", "Sensor.TYPE_ACCELEROMETER");
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor != null) {
            Logger.v("SensorEventAPI", "Sensor.TYPE_GYROSCOPE");
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

}
