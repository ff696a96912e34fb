/*
 * Checks, through Robolectric's AudioManager and SensorManager shadows, what AppRTCAudioManager
 * changes. start switches to communication mode, unmutes the microphone and turns the speaker on,
 * and stop puts back the mode and mute state that were there before. When a proximity sensor
 * exists, its events move the sound between speaker and earpiece and notify the listener given to
 * create. stop removes the sensor listener, and without a sensor none is registered.
 */
package com.gardario.android.foxshow.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The group call's audio: call mode while it runs, earpiece near the ear, the earlier settings after it. */
@RunWith(RobolectricTestRunner.class)
public class AppRTCAudioManagerTest {
    private Context context;
    private AudioManager audioManager;
    private SensorManager sensorManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor addProximitySensor() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, the test's events of 0 and 5 turn the speaker off and on
        // again.
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf(sensorManager).addSensor(sensor);
        return sensor;
    }

    @Test
    public void callModeWhileStartedAndEarlierSettingsAfterStop() {
        // Both settings are the opposite of what start applies, so the restore done by stop is
        // visible.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setMicrophoneMute(true);
        // No sensor was added here and no listener is passed, so only the mode, mute and speaker
        // changes are checked.
        AppRTCAudioManager manager = AppRTCAudioManager.create(context, null);

        manager.start();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertFalse(audioManager.isMicrophoneMute());
        assertTrue(audioManager.isSpeakerphoneOn());

        manager.stop();
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertTrue(audioManager.isMicrophoneMute());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void nearTheEarPlaysOnTheEarpieceAndTellsTheListener() {
        Sensor sensor = addProximitySensor();
        AtomicInteger changes = new AtomicInteger();
        // Each listener call increments the counter.
        AppRTCAudioManager manager = AppRTCAudioManager.create(context, changes::incrementAndGet);
        manager.start();

        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{0f}).build());
        assertFalse(audioManager.isSpeakerphoneOn());

        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, new float[]{5f}).build());
        assertTrue(audioManager.isSpeakerphoneOn());
        // Two sensor events produced two listener calls.
        assertEquals(2, changes.get());

        manager.stop();
        // After stop, the shadow has no sensor listeners left.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    @Test
    public void withoutProximitySensorNothingIsRegistered() {
        AppRTCAudioManager manager = AppRTCAudioManager.create(context, null);
        manager.start();
        // The shadow has no proximity sensor, so start registers nothing.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        manager.stop();
    }
}
