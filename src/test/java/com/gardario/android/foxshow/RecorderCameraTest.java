/*
 * Drives the recorder screen from RecorderHost through what a user does with its camera, running
 * the main looper and real time together in waitFor while the screen's own threads work. Pictures
 * go in through the shadow camera's preview callback. Results are read from the shadow camera,
 * private fields by reflection, the log and the .mp4 files in the temporary folder. Each test
 * releases its screen in finally and resets the statics it changed, such as the crop flag and the
 * local file player.
 */
package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.View;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.camera.CameraController;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.localparse.LocalParseDialog;
import com.gardario.android.foxshow.localparse.LocalParseDialogTest;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.model.SourceItemBeanTest;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.vision.CascadeFaceDetectorTest;
import com.gardario.android.tvutalkshow.R;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The recorder screen's camera as a user meets it: the switch-camera button, crop with auto pan, turning the screen,
 * its pictures in the recording, and the camera back as the picture when a chosen file ends.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderCameraTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** Runs the main looper while the screen's own threads work, until done holds or 5 s have passed. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round moves the paused main looper's clock 20 ms and sleeps 20 ms of real time, so
        // both posted work and background threads progress, and the 125 rounds make up the 5 s. A
        // timeout returns silently, so callers assert their condition afterwards.
        for (int i = 0; i < 125 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void switchCameraButtonOpensTheOtherCamera() throws Exception {
        RecorderActivity recorder = RecorderHost.open();
        try {
            // Camera 0 must be the first one opened, and the button click must then open camera 1.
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
        // Returns null until the screen has made its crop view, which is how waitFor knows the
        // crop has started.
        return view == null ? null : ReflectionHelpers.getField(view, "rectangle");
    }

    @Test
    public void withCropOnAutoPanMovesTheCropWindowOntoAFace() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both settings are committed before create, so the screen reads them when it builds.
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
            // A new picture is handed over every round until the window's rectangle differs from
            // the centred one, so the tracker gets pictures for as long as it needs to find the
            // face.
            waitFor(() -> {
                shadowOf(camera).invokePreviewCallback(frame);
                return !centred.equals(cropWindow(recorder));
            });
            Rect moved = cropWindow(recorder);
            // A face right of and above centre pulls the window right, so left grows, and up, so
            // top shrinks.
            assertTrue("crop window " + centred + " -> " + moved, moved.left > centred.left && moved.top < centred.top);
        } finally {
            AutoPanMode autoPan = ReflectionHelpers.getField(recorder, "autoPanMode");
            if (autoPan != null) {
                autoPan.stop(); // as onStop does
            }
            RecorderHost.release(recorder);
            SettingPanelView.cropModeEnabled = false; // the crop setting as the screen read it (a static)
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
            // Getting the same instance back after configurationChange means the screen handled
            // the change itself instead of being recreated.
            assertSame(recorder, controller.get());
            assertFalse(recorder.isDestroyed());
            // onConfigurationChanged built the screen's views again for the turn
            assertNotSame(button, recorder.findViewById(R.id.img_switch_orientation));
        } finally {
            RecorderHost.release(recorder);
        }
    }

    /** Past the nickname prompt, recording into the test's folder (as the start sets the engine's path). */
    private void setUpRecording() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_nick_name", "Ann").commit();
        // Pointing the engine at the temporary folder is what lets
        // cameraPicturesReachTheEncoderAsNv12 find the .mp4 files there.
        TVUEngine.getInstance().setTVUPath(folder.getRoot().getPath());
    }

    /**
     * Records while the camera hands NV21 pictures of Y 50, V 200, U 100 and tells whether the recording holds them
     * as the pass-through encoder got them, in NV12: Y 50, then U 100, V 200.
     */
    private boolean cameraPicturesReachTheEncoderAsNv12(Activity screen) throws InterruptedException {
        Size size = CameraController.getInstance().getPreviewSize();
        int luma = size.getWidth() * size.getHeight();
        byte[] nv21 = new byte[luma * 3 / 2];
        Arrays.fill(nv21, 0, luma, (byte) 50);
        // NV21 stores chroma after the luma plane as V,U pairs, so each pair is set to 200 and
        // then 100.
        for (int i = luma; i < nv21.length; i += 2) {
            nv21[i] = (byte) 200;
            nv21[i + 1] = 100;
        }
        // Read as ISO-8859-1, each character is one byte: 64 bytes of 50, then 64 pairs of 100 and
        // 200. That is the luma run followed by chroma in NV12's U,V order, a sequence the NV21
        // input itself never contains.
        String nv12 = "2".repeat(64) + "d\u00c8".repeat(64);
        Camera camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
        // The first click starts recording and the second, after the wait, stops it, so the file
        // is checked while it is still being written.
        screen.findViewById(R.id.buttonRecord).performClick();
        // An array so the lambda can set it, and the |= keeps a hit from an earlier round.
        boolean[] found = {false};
        waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(nv21);
            try {
                for (File file : folder.getRoot().listFiles((d, name) -> name.endsWith(".mp4"))) {
                    // The whole file is read again each round, so a match anywhere in it counts.
                    found[0] |= new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains(nv12);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return found[0];
        });
        screen.findViewById(R.id.buttonRecord).performClick();
        return found[0];
    }

    @Test
    public void inLandscapeCameraPicturesReachTheEncoderAsNv12() throws Exception {
        setUpRecording();
        RecorderActivity recorder = RecorderHost.open();
        try {
            // Recording needs the engine field in place, so the test waits for it before clicking
            // REC.
            waitFor(() -> ReflectionHelpers.getField(recorder, "recorderEngine") != null);
            assertTrue(cameraPicturesReachTheEncoderAsNv12(recorder));
            // No log line from the crop step about a negative crop origin may appear in landscape.
            assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("cropX or cropY < 0")));
        } finally {
            RecorderHost.release(recorder);
        }
    }

    /** Plays clip.mp4, chosen in the screen's source list, to its end: the camera is the picture again. */
    private void cameraComesBackWhenTheFileEnds(Activity screen, String recorderField) throws Exception {
        waitFor(() -> ReflectionHelpers.getField(screen, recorderField) != null);
        // The full preview size from before the file plays, used to tell when the camera has come
        // back to it.
        Size full = CameraController.getInstance().getPreviewSize();
        LocalParseDialog dialog = ReflectionHelpers.callInstanceMethod(screen, "getLocalParseDialog");
        dialog.show();
        // Clicking slot 0 of the list plays the file that chooseClip saved there.
        LocalParseDialogTest.slot(dialog.findViewById(R.id.multi_source_list), 0).performClick();
        waitFor(() -> PlaybackState.active);
        assertTrue(PlaybackState.active);
        // the file's 2 s end, then the screen's capture restart on its looper thread
        waitFor(() -> !LocalParseUtil.getInstance().hasThreads() && full.equals(CameraController.getInstance().getPreviewSize()));
        assertEquals(full, CameraController.getInstance().getPreviewSize());
        assertTrue(cameraPicturesReachTheEncoderAsNv12(screen));
    }

    /** clip.mp4 in the source list's first slot, as the picker leaves it. */
    private void chooseClip() throws IOException {
        File clip = new File(folder.getRoot(), "clip.mp4");
        Files.copy(getClass().getResourceAsStream("/clip.mp4"), clip.toPath());
        // The clip's entry is saved in the slot format LocalParseDialogTest uses, before the
        // screen is built, so that the list shows it.
        LocalParseDialogTest.saveSlots(SourceItemBeanTest.file(12, clip.getPath()));
        setUpRecording();
    }

    @Test
    public void whenTheFileEndsTheCameraIsThePictureAgain() throws Exception {
        chooseClip();
        RecorderActivity recorder = RecorderHost.open();
        try {
            cameraComesBackWhenTheFileEnds(recorder, "recorderEngine");
        } finally {
            // Resetting the player keeps any file playback or its threads from carrying over into
            // the next test.
            LocalParseUtil.getInstance().reset();
            RecorderHost.release(recorder);
        }
    }

    @Test
    public void onTheOldScreenWhenTheFileEndsTheCameraIsThePictureAgain() throws Exception {
        chooseClip();
        // The returned controller is not used; the call only readies the phone for the old screen.
        RecorderHost.build(); // the phone
        TvuUtils.useNewRecorder = false; // the old theme
        OldRecorderActivity old = Robolectric.buildActivity(OldRecorderActivity.class).setup().get();
        try {
            // The old screen keeps its recorder in videoRecorder rather than recorderEngine.
            cameraComesBackWhenTheFileEnds(old, "videoRecorder");
        } finally {
            LocalParseUtil.getInstance().reset();
            RecorderHost.release(old);
        }
    }
}
