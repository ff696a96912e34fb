/*
 * Feeds one block of constant 16-bit stereo samples through the engine's resampler and drains it
 * chunk by chunk, checking the chunk count and that a constant signal comes out unchanged. The
 * calls run in order: config, then convert, then receive until the status stops being 11, then
 * close. 3840 bytes is 960 stereo frames of two bytes per sample.
 */
package com.gardario.android.engine;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine (stubs/native) behind TVUEngine: the audio the local file source resamples. */
@RunWith(RobolectricTestRunner.class)
public class TVUEngineTest {
    /** 44.1 kHz stereo to 48 kHz in 3840-byte chunks, pulled while the answer is 11 (localparse/AudioDecoder). */
    @Test
    public void resamplingHandsOutWholeChunks() {
        TVUEngine engine = TVUEngine.getInstance();
        assertEquals(0, engine.native_resample_config(44100, 2, 2, 48000, 2, 960));
        ByteBuffer in = ByteBuffer.allocate(4096 * 4).order(ByteOrder.LITTLE_ENDIAN);
        while (in.hasRemaining()) in.putShort((short) 1000);
        engine.native_resample_convert(in.array(), in.capacity());

        // 4096 frames in give 4458 out (17832 bytes): four whole chunks, the last one answered 0
        int chunks = 0, status = 11;
        while (status == 11) {
            byte[] out = new byte[3840];
            // The status is taken before the loop test runs again, so the chunk answered with
            // something other than 11 is still counted and its samples are still checked.
            status = engine.native_resample_receive_convert_data(out);
            chunks++;
            ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
            while (b.hasRemaining()) assertEquals(1000, b.getShort());
        }
        assertEquals(4, chunks);
        engine.native_resample_close(0);
    }
}
