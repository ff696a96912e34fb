/*
 * Runs a real AutoPanMode on a recorder from RecorderHost and feeds it synthetic face frames; the
 * crop origins it reports go through the point listener into a queue. The test checks that the
 * window settles on a still face and then keeps following a face that moves left frame by frame.
 * The finally block stops the worker, restores the static zoom and releases the recorder.
 */
package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.gardario.android.foxshow.component.CameraScale;
import com.gardario.android.foxshow.vision.CascadeFaceDetectorTest;
import com.gardario.android.tvutalkshow.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Auto-pan as the recorder runs it: camera frames in, the 1280x720 crop window's origin out to the pan listener. */
@RunWith(RobolectricTestRunner.class)
public class AutoPanModeTest {

    @Test
    public void cropWindowMovesOntoTheFaceTheDetectorFindsAndFollowsIt() throws Exception {
        RecorderActivity recorder = RecorderHost.create();
        recorder.displayController.fitSurfaceView(recorder.glSurfaceView, recorder.getVideoWidth(), recorder.getVideoHeight());
        AutoPanMode autoPan = new AutoPanMode(recorder);
        BlockingQueue<Point> points = new LinkedBlockingQueue<>();
        // CameraScale.scaleFactor is a static, so it is saved here and put back in finally.
        float zoom = CameraScale.scaleFactor;
        try {
            autoPan.attachOverlay(recorder.findViewById(R.id.vision_overlay));
            autoPan.setPointListener(points::add);
            autoPan.start();
            // the face's centre is at (1200, 480) of the 1920x1080 frame, right of and above the middle
            byte[] frame = CascadeFaceDetectorTest.faceFrame(824, 144);
            Point origin = null;
            // The same frame is offered up to 100 times with 100 ms waits, about 10 s, because a
            // point only comes once the detector has found the face.
            for (int i = 0; i < 100 && origin == null; i++) {
                autoPan.offerFrame(frame);
                origin = points.poll(100, TimeUnit.MILLISECONDS);
            }
            assertNotNull("no pan point", origin);
            // the 1280x720 window centred on the face starts at (560, 120); centred in the frame it would be (320, 180)
            assertEquals(560, origin.x, 40);
            assertEquals(120, origin.y, 40);

            // the face moves 8 px left a picture over 60 pictures; each waits till its holder is back
            BlockingQueue<?> free = ReflectionHelpers.getField(autoPan, "freeFrameQueue");
            int moves = 0;
            Point last = origin;
            for (int i = 1; i <= 60; i++) {
                autoPan.offerFrame(CascadeFaceDetectorTest.faceFrame(824 - 8 * i, 144));
                // Waiting up to 5 s until five holders are free paces the frames to the detector,
                // so the moving face is offered one picture at a time.
                for (int wait = 0; wait < 500 && free.size() < 5; wait++) {
                    Thread.sleep(10);
                }
                if (free.size() < 5) {
                    break;
                }
                // Every reported point counts as one move, and the last one is kept to measure how
                // far the window went.
                for (Point p; (p = points.poll()) != null; moves++) {
                    last = p;
                }
            }
            assertTrue("the window stopped after " + moves + " moves", moves > 40);
            // Over 60 frames the face moves 480 px left, so the window must end more than 100 px
            // left of where it started.
            assertTrue(last.x < origin.x - 100);
            assertTrue("the auto-pan thread died", Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("Auto-Pan-Thread") && t.isAlive()));
        } finally {
            autoPan.stop();
            CameraScale.scaleFactor = zoom;
            RecorderHost.release(recorder);
        }
    }
}
