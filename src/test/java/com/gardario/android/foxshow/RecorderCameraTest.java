package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.View;

import com.gardario.android.foxshow.camera.CameraController;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.vision.CascadeFaceDetectorTest;
import com.gardario.android.tvutalkshow.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The recorder screen's camera as a user meets it: the switch-camera button, crop with auto pan, turning the screen. */
@RunWith(RobolectricTestRunner.class)
public class RecorderCameraTest {

    /** Runs the main looper while the screen's own threads work, until done holds or 5 s have passed. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 125 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void switchCameraButtonOpensTheOtherCamera() throws Exception {
        RecorderActivity recorder = RecorderHost.open();
        try {
            waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0);
            assertEquals("the back camera first", 0, ShadowCamera.getLastOpenedCameraId());

            recorder.findViewById(R.id.camera_imgview).performClick();
            waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        } finally {
            RecorderHost.release(recorder);
        }
    }

    private static Rect cropWindow(RecorderActivity recorder) {
        View view = ReflectionHelpers.getField(recorder, "cropRectView");
        return view == null ? null : ReflectionHelpers.getField(view, "rectangle");
    }

    @Test
    public void withCropOnAutoPanMovesTheCropWindowOntoAFace() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.str_key_crop_pref), true)
                .putString(app.getString(R.string.str_key_pan_mode_pref), app.getString(R.string.pan_mode_auto))
                .commit();
        ActivityController<RecorderActivity> controller = RecorderHost.build().create();
        RecorderActivity recorder = controller.get();
        // the preview's size as the started capture sets it (message 19): on a phone the main thread does that long
        // before auto pan's tracker reads it, here the main looper runs only when the test lets it
        recorder.displayController.fitSurfaceView(recorder.glSurfaceView, 1920, 1080);
        controller.start().resume();
        try {
            waitFor(() -> cropWindow(recorder) != null);
            assertEquals(new Size(1920, 1080), CameraController.getInstance().getPreviewSize());
            Rect centred = cropWindow(recorder);
            assertNotNull(centred);

            // the face's centre is at (1200, 480) of the 1920x1080 frame, right of and above the middle
            byte[] frame = CascadeFaceDetectorTest.faceFrame(824, 144);
            Camera camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
            waitFor(() -> {
                shadowOf(camera).invokePreviewCallback(frame);
                return !centred.equals(cropWindow(recorder));
            });
            Rect moved = cropWindow(recorder);
            assertTrue("crop window " + centred + " -> " + moved, moved.left > centred.left && moved.top < centred.top);
        } finally {
            AutoPanMode autoPan = ReflectionHelpers.getField(recorder, "cameraSensorManager");
            if (autoPan != null) {
                autoPan.stop(); // as onStop does
            }
            RecorderHost.release(recorder);
            SettingPanelView.advancedOptionB = false; // the crop setting as the screen read it (a static)
        }
    }

    @Test
    public void orientationButtonTurnsTheScreenWithoutEndingIt() throws Exception {
        ActivityController<RecorderActivity> controller = RecorderHost.build().setup();
        RecorderActivity recorder = controller.get();
        try {
            View button = recorder.findViewById(R.id.img_switch_orientation);
            button.performClick();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, recorder.getRequestedOrientation());

            // Android turns the screen as asked; a screen that does not declare the change is made anew
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
            assertSame(recorder, controller.get());
            assertFalse(recorder.isDestroyed());
            // onConfigurationChanged built the screen's views again for the turn
            assertNotSame(button, recorder.findViewById(R.id.img_switch_orientation));
        } finally {
            RecorderHost.release(recorder);
        }
    }
}
