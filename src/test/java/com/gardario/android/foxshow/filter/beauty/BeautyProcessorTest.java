/*
 * Drives the BeautyProcessor singleton in the order VideoRenderer uses: initialize with the frame
 * size, set the handler and message code, start, set the screen size, then call renderFrame once
 * per texture. Frames are collected by a main-looper handler and polled for. Because the processor
 * is a singleton, tearDown stops and releases it so each test starts idle.
 */
package com.gardario.android.foxshow.filter.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The beauty chain as VideoRenderer drives it: each camera texture rendered through the filters is
 * read back and posted to the frame handler as message 27 with a width * height * 3 / 2 NV21 frame.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyProcessorTest {

    private final BeautyProcessor beauty = BeautyProcessor.getInstance();

    @After
    public void tearDown() {
        beauty.stop();
        beauty.release();
    }

    /**
     * Filled by the handler on the main looper and read by the test thread after each idle.
     */
    private final List<Message> frames = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles msg after handleMessage returns, so a copy is kept for the
            // assertions.
            frames.add(Message.obtain(msg));
        }
    };

    /**
     * Polls up to 50 times, 20 ms apart, for about one second. It does not assert; callers check
     * the count afterwards.
     */
    private void waitForFrames(int count) throws InterruptedException {
        for (int i = 0; i < 50 && frames.size() < count; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void renderedFramesReachTheFrameHandlerAsNv21() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        beauty.initialize(context, 64, 36);
        beauty.setCallback(handler, 27);
        beauty.setBeautyLevel(50);
        beauty.start();
        // The screen size differs from the frame size; the posted frame length must follow the 64
        // × 36 set by initialize.
        beauty.setScreenSize(128, 72);

        beauty.renderFrame(5);
        beauty.renderFrame(5);

        waitForFrames(2);
        assertEquals(2, frames.size());
        assertEquals(27, frames.get(0).what);
        byte[] frame = (byte[]) frames.get(0).obj;
        // 64 × 36 = 2304 luma bytes plus 1152 chroma bytes, 3456 in all.
        assertEquals(64 * 36 * 3 / 2, frame.length);
        // The headless GL reads back black: Y 16, U and V 128.
        assertEquals(16, frame[0] & 0xff);
        // The chroma data starts at offset 2304, right after the luma plane, so both of its first
        // two bytes are checked.
        assertEquals(128, frame[64 * 36] & 0xff);
        assertEquals(128, frame[64 * 36 + 1] & 0xff);
    }

    @Test
    public void aPostedFrameIsNotReusedForTheNextFrame() throws Exception {
        beauty.initialize(RuntimeEnvironment.getApplication(), 64, 36);
        beauty.setCallback(handler, 27);
        beauty.start();
        beauty.setScreenSize(128, 72);

        // Waiting between renders makes sure the first frame has been posted before the second is
        // rendered. assertNotSame then proves each frame got its own array.
        beauty.renderFrame(5);
        waitForFrames(1);
        beauty.renderFrame(5);
        waitForFrames(2);
        assertEquals(2, frames.size());
        assertNotSame(frames.get(0).obj, frames.get(1).obj);
    }

    @Test
    public void invalidSizesLeaveTheChainIdle() throws Exception {
        beauty.setCallback(handler, 27);
        beauty.start();
        // A null context and then a zero width each leave the chain uninitialized, so the later
        // render must post nothing, even though start was called first.
        beauty.initialize(null, 64, 36);
        beauty.initialize(RuntimeEnvironment.getApplication(), 0, 36);
        beauty.setScreenSize(128, 72);
        beauty.renderFrame(5);

        waitForFrames(1);
        assertTrue(frames.isEmpty());
    }
}
