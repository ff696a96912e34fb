package com.gardario.android.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine (stubs/native) behind TVUEngine: recording and the audio the local file source resamples. */
@RunWith(RobolectricTestRunner.class)
public class TVUEngineTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** As the encoders feed it: parameter sets (type 2), then frames (type 1); audio (type 0) is not written. */
    @Test
    public void recordingWritesTheFramesAndAnnouncesTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TVUEngine engine = TVUEngine.getInstance();
        engine.initialize(app);
        engine.setTVUPath(dir.getRoot().getPath());
        byte[] params = {0, 0, 0, 1, 0x67, 1, 2};
        byte[] frame = {0, 0, 0, 1, 0x65, 9, 9, 9};
        engine.sendH264Frame(params, 640, 360, 2);
        engine.native_recording_start();
        engine.sendH264Frame(frame, frame.length, 40, 1);
        engine.sendH264Frame(new byte[]{(byte) 0xff, (byte) 0xf1}, 2, 40, 0);
        engine.native_recording_stop();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(TVUEngine.FRESH_G_GALLARY_ACTION, last.getAction());
        File file = new File(last.getStringExtra(TVUEngine.G_PATH_FIELD));
        assertEquals(dir.getRoot(), file.getParentFile());
        byte[] expected = new byte[params.length + frame.length];
        System.arraycopy(params, 0, expected, 0, params.length);
        System.arraycopy(frame, 0, expected, params.length, frame.length);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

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
            status = engine.native_resample_receive_convert_data(out);
            chunks++;
            ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
            while (b.hasRemaining()) assertEquals(1000, b.getShort());
        }
        assertEquals(4, chunks);
        engine.native_resample_close(0);
    }
}
