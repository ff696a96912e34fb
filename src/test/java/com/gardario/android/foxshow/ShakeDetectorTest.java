/*
 * Registers a gyroscope in Robolectric's sensor manager, feeds a ShakeDetector timed events
 * through it and counts its listener calls. Timestamps are in nanoseconds, and the turn rate of
 * each event is the length of its x, y, z vector.
 */
package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** A turn faster than 1 rad/s counts as a shake, at most once a second, and only while started. */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

    @Test
    public void fastTurnShakesOncePerSecondWhileStarted() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        int[] shakes = {0};
        ShakeDetector detector = new ShakeDetector(app);
        detector.setListener(() -> shakes[0]++);
        // The detector hears events only once started.
        detector.start();

        // sqrt(0.3² + 0.4²) = 0.5 rad/s, below the threshold.
        send(sensors, gyroscope, 1_000_000_000L, 0.3f, 0.4f, 0.0f);   // 0.5 rad/s: not a shake
        // sqrt(1.2² + 0.5²) = 1.3 rad/s at 2.1 s, the first shake.
        send(sensors, gyroscope, 2_100_000_000L, 1.2f, 0.0f, 0.5f);
        // 3.0 rad/s, but only 0.5 s after the last shake, so it is not counted.
        send(sensors, gyroscope, 2_600_000_000L, 3.0f, 0.0f, 0.0f);   // within the second
        assertEquals(1, shakes[0]);

        detector.stop();
        // 1.9 s after the shake this would count, so an unchanged count shows stop() ended the
        // listening.
        send(sensors, gyroscope, 4_000_000_000L, 3.0f, 0.0f, 0.0f);
        assertEquals(1, shakes[0]);
    }

    private static void send(SensorManager sensors, Sensor sensor, long time, float x, float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(time).setValues(new float[]{x, y, z}).build());
    }
}
