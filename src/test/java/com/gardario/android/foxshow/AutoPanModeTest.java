package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

/** Auto-pan as the recorder runs it: camera frames in, the 1280x720 crop window's origin out to the pan listener. */
@RunWith(RobolectricTestRunner.class)
public class AutoPanModeTest {

    @Test
    public void cropWindowMovesOntoTheFaceTheDetectorFinds() throws Exception {
        RecorderActivity recorder = RecorderHost.create();
        recorder.displayController.fitSurfaceView(recorder.glSurfaceView, recorder.getVideoWidth(), recorder.getVideoHeight());
        AutoPanMode autoPan = new AutoPanMode(recorder);
        BlockingQueue<Point> points = new LinkedBlockingQueue<>();
        float zoom = CameraScale.scaleFactor;
        try {
            autoPan.attachOverlay(recorder.findViewById(R.id.vision_overlay));
            autoPan.setPointListener(points::add);
            autoPan.start();
            // the face's centre is at (1200, 480) of the 1920x1080 frame, right of and above the middle
            byte[] frame = CascadeFaceDetectorTest.faceFrame(824, 144);
            Point origin = null;
            for (int i = 0; i < 100 && origin == null; i++) {
                autoPan.offerFrame(frame);
                origin = points.poll(100, TimeUnit.MILLISECONDS);
            }
            assertNotNull("no pan point", origin);
            // the 1280x720 window centred on the face starts at (560, 120); centred in the frame it would be (320, 180)
            assertEquals(560, origin.x, 40);
            assertEquals(120, origin.y, 40);
        } finally {
            autoPan.stop();
            CameraScale.scaleFactor = zoom;
            RecorderHost.release(recorder);
        }
    }
}
