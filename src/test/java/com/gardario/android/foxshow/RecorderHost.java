package com.gardario.android.foxshow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The recorder screen as host of the screens it lends its web view, engine and menus to. */
public final class RecorderHost {

    /**
     * Gives the host what every phone this app runs on has, through Robolectric's shadows: GL ES 2.0, a back and a
     * front Camera1 camera (preview sizes up to 1920x1080, the back one with a torch), and an H.264 and an AAC
     * encoder and decoder (pass-through codecs: what goes in comes out), and free storage.
     */
    public static void setUpPhone() {
        Context app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            shadowOf(parameters).addSupportedPreviewSize(1280, 720);
            shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
            if (id == 0) {
                shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                        Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.release();
        }
        addCodec("video/avc", 1920 * 1088 * 3 / 2, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        addCodec("audio/mp4a-latm", 65536);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    private static void addCodec(String mime, int bufferSize, int... colorFormats) {
        for (boolean encoder : new boolean[] {true, false}) {
            MediaFormat format = mime.startsWith("video") ? MediaFormat.createVideoFormat(mime, 1920, 1080)
                    : MediaFormat.createAudioFormat(mime, 44100, 2);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("host." + mime + (encoder ? ".encoder" : ".decoder")).setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setIsEncoder(encoder).setColorFormats(colorFormats).build())
                    .build());
            ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize,
                    (in, out) -> out.put(in));
            if (encoder) {
                ShadowMediaCodec.addEncoder(mime, passThrough);
            } else {
                ShadowMediaCodec.addDecoder(mime, passThrough);
            }
        }
    }

    /** Creates the new recorder screen, on the host of setUpPhone, with its voice server pointed at a closed local port. */
    public static RecorderActivity create() {
        return build().create().get();
    }

    /** Opens the new recorder screen as the launcher does (created, started, resumed, shown): its capture runs. */
    public static RecorderActivity open() {
        return build().setup().get();
    }

    /** The controller of create()'s screen, for tests that start it their own way or turn it. */
    public static ActivityController<RecorderActivity> build() {
        setUpPhone();
        TVUApplication.getPrefs().edit().putString("VOIP_URL", "http://127.0.0.1:9/").commit();
        TvuUtils.useNewRecorder = true;
        return Robolectric.buildActivity(RecorderActivity.class);
    }

    /**
     * Resumes the screen as Android does when the user comes back to it, and waits until its looper thread has handled
     * what onResume sent it (the capture restart, which reads the settings again).
     */
    public static void resume(RecorderActivity recorder) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(recorder);
        runAfterSent(ReflectionHelpers.getField(recorder, "localHandler"), () -> { });
    }

    /** Runs the task on the screen's looper thread once what it was sent is handled, and waits for it. */
    private static void runAfterSent(Handler looper, Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        looper.post(() -> {
            task.run();
            done.countDown();
        });
        done.await(10, TimeUnit.SECONDS);
    }

    /**
     * Stops the status timer and the capture (camera, encoders, audio) and lets the voice calls go as a recorder screen's
     * onStop and onDestroy do (which then ends the process): a screen left running would act on later tests.
     */
    public static void release(Activity recorder) {
        EventBusHolder.getInstance().unregisterEventBus(recorder); // as onStop does: the bus serves one screen
        TVUEngine.getInstance().setNativeRVFReceiveListener(null); // the return feed's, gone with the process
        ReflectionHelpers.callInstanceMethod(recorder, "cancelCheckRListTimer");
        TvuUtils.recordMode = 0; // set by the old screen's onResume, gone with the process
        PlaybackState.active = PlaybackState.pipMode = PlaybackState.pipActive = false; // a file and its PIP, gone with the process
        boolean isNew = recorder instanceof RecorderActivity;
        Runnable stop = () -> {
            ReflectionHelpers.callInstanceMethod(recorder, isNew ? "stopRecord" : "stopRecording",
                    ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(int.class, 8));
            // stopRecord keeps the microphone while a file plays; the process end stops it
            AudioRecorder2 microphone = ReflectionHelpers.getField(recorder, isNew ? "audioRecorder" : "recorderController");
            if (microphone != null) {
                microphone.stop(false);
            }
        };
        // on the screen's looper thread after what it was sent (a capture restart), which then ends as onDestroy ends it
        Handler looper = ReflectionHelpers.getField(recorder, isNew ? "localHandler" : "cropHandler");
        if (looper == null) {
            stop.run();
        } else {
            try {
                runAfterSent(looper, stop);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            looper.getLooper().quitSafely();
        }
        VoiceCallManager voice = ReflectionHelpers.getField(recorder, "voiceCallManager");
        if (voice == null) {
            return;
        }
        voice.hangUpAll();
        voice.registerLogin();
        voice.unregisterLogin();
        voice.releaseDialing();
    }
}
