/*
 * Runs the OpenCV tracker through the same steps as the recorder. The test attaches a
 * GraphicOverlay, configures and starts the tracker, and draws the overlay once so it knows its
 * scale. It then drags a box around a textured square and feeds frames in which that square moves
 * 16 px right and 8 px down per step. After the last step it reads the private trackedRect by
 * reflection and checks its centre. The static camera-mode and tracking flags are shared with
 * other code, so they are saved first and restored in finally.
 */
package com.gardario.android.foxshow.vision;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.SettingPanelView;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect2d;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Object tracking as the recorder runs it: the user drags a box round an object, camera frames move the object. */
@RunWith(RobolectricTestRunner.class)
public class OpencvTrackingProcessorTest {
    /**
     * SIDE is a multiple of 8, so the square is filled by whole 8x8 blocks.
     */
    private static final int W = 1280, H = 720, SIDE = 160;

    /** A grey W x H NV21 frame with a SIDE x SIDE square of random 8x8 blocks at (x, y). */
    private static byte[] frame(int x, int y) {
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // The fixed seed gives every frame the same texture, so from frame to frame only the
        // square's position changes.
        Random texture = new Random(7);
        for (int j = 0; j < SIDE; j += 8) {
            for (int i = 0; i < SIDE; i += 8) {
                byte v = (byte) texture.nextInt(256);
                for (int row = y + j; row < y + j + 8; row++) {
                    // Only luma rows are written; the chroma stays 128. At the last step the
                    // square spans x 600 to 760 and y 400 to 560, inside 1280x720.
                    Arrays.fill(nv21, row * W + x + i, row * W + x + i + 8, v);
                }
            }
        }
        return nv21;
    }

    private static void touch(FrameProcessor tracker, int action, int x, int y) {
        // The arguments are downTime, eventTime, action, x, y and metaState, and the coordinates
        // are overlay pixels.
        tracker.onTouch(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void trackedBoxFollowsTheSelectedObject() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GraphicOverlay overlay = new GraphicOverlay(context, null);
        FrameProcessor tracker = new TrackerFactory().createOpencvProcessor(context);
        int cameraMode = SettingPanelView.resolutionIndexDefault;
        // the back camera (mode 0, frames not mirrored); tapping the tracking button sets the flag
        SettingPanelView.resolutionIndexDefault = 0;
        TvuUtils.objectTrackingOn = true;
        try {
            tracker.attachView(overlay);
            // W and H go in through setRotation and setFrameFormat, and start is called only after
            // both.
            tracker.setRotation(W);
            tracker.setFrameFormat(H);
            tracker.start();
            // a W x H overlay: one draw sets its size and its 2:1 scale to the 640x360 tracking frames
            overlay.layout(0, 0, W, H);
            overlay.draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
            // The overlay matches the frame size, so dragging from (200, 200) to (360, 360) covers
            // the first frame's square exactly.
            touch(tracker, MotionEvent.ACTION_DOWN, 200, 200);
            touch(tracker, MotionEvent.ACTION_MOVE, 200 + SIDE, 200 + SIDE);
            touch(tracker, MotionEvent.ACTION_UP, 200 + SIDE, 200 + SIDE);

            // The wait loop below treats a size of 5 in this private queue as every holder having
            // been handed back.
            BlockingQueue<?> free = ReflectionHelpers.getField(tracker, "freeQueue");
            for (int step = 0; step <= 25; step++) {
                // Step s puts the square at (200 + 16s, 200 + 8s); the last step, s = 25, puts it
                // at (600, 400).
                byte[] moved = frame(200 + 16 * step, 200 + 8 * step);
                // every second frame is tracked; each waits till the tracker hands its holder back
                tracker.onFrame(moved);
                tracker.onFrame(moved);
                // Waits up to 500 * 10 ms = 5 s per step and stops as soon as the queue holds 5.
                for (int wait = 0; wait < 500 && free.size() < 5; wait++) {
                    Thread.sleep(10);
                }
            }
            Rect2d box = ReflectionHelpers.getField(tracker, "trackedRect");
            // the object ends at (600, 400) of the frame: centre (340, 240) of the tracking frame
            assertEquals(340, box.x + box.width / 2, 8);
            assertEquals(240, box.y + box.height / 2, 8);
        } finally {
            // Runs even when an assertion fails, so the tracker is stopped and released and the
            // shared flags get their earlier values back.
            tracker.stop();
            tracker.release();
            TvuUtils.objectTrackingOn = false;
            SettingPanelView.resolutionIndexDefault = cameraMode;
        }
    }
}
