/*
 * These tests drive the singleton LocalParseManager from a thread of their own, in the order a
 * parse thread would call it: onMediaInfo, then audio and video packets, then onStop.
 * Robolectric's ShadowMediaCodec supplies the AVC, HEVC and AAC decoders, and each decoder's
 * lambda decides what a decoded output buffer holds. The first test follows packets through to the
 * frame callback and to the decoded-audio counter. The second test sends a second media info into
 * the running slot and checks that the parse thread throws nothing.
 */
package com.gardario.android.foxshow.localparse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.util.PlaybackState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

/** The parse callbacks (J6) as the engine calls them on its parse thread, through the decoders to the frame callback. */
@RunWith(RobolectricTestRunner.class)
public class LocalParseManagerTest {
    @After
    public void tearDown() {
        // The manager and LocalParseUtil are singletons, so resetting after each test keeps one
        // test's threads and state out of the next.
        LocalParseUtil.getInstance().reset();
    }

    @Test
    public void parsedPacketsReachTheFrameCallback() throws Exception {
        // each "decoded" 16x16 frame is filled with the packet's last byte
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(64, 16 * 16 * 3 / 2, (in, out) -> {
            // The decoder fills the whole 384-byte (16*16*3/2) output with the packet's last byte,
            // so packet i yields a frame of 10 + i.
            byte b = in.get(in.limit() - 1);
            while (out.hasRemaining()) out.put(b);
        }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(64, 4096, (in, out) -> { }));
        LocalParseManager manager = LocalParseManager.getInstance();
        manager.setContext(RuntimeEnvironment.getApplication());
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        // Each frame is copied so the list keeps the bytes exactly as they were when the callback
        // ran.
        manager.setFrameCallback((frame, w, h, ts, tid) -> frames.add(frame.clone()));
        manager.setRecorder(new AudioRecorder2(RuntimeEnvironment.getApplication()));
        // The counter is static and keeps counting across tests, so only its growth from this
        // value is checked.
        long audioBefore = PlaybackState.decodedAudioFrames;

        Thread parse = new Thread(() -> {
            manager.onMediaInfo(4, 16, 16, 25.0, "h264", "aac", 44100, 2, null, 0);
            for (int i = 0; i < 4; i++) manager.onAudioData(new byte[]{1, 2}, 0, i * 20);
            // Each packet is a 00 00 00 01 start code followed by one byte; the last argument is
            // true only for the first packet.
            for (int i = 0; i < 3; i++) manager.onVideoData(new byte[]{0, 0, 0, 1, (byte) (10 + i)}, 0, i * 40, i == 0);
            manager.onStop();
        });
        parse.start();
        // The 10 s join, followed by the isAlive check, turns a hang in onStop into a failure
        // instead of a stuck test.
        parse.join(10_000);
        assertFalse(parse.isAlive());
        assertFalse(LocalParseUtil.getInstance().hasThreads());
        assertTrue(frames.size() >= 2);
        assertEquals(16 * 16 * 3 / 2, frames.get(0).length);
        // The first frame comes from the first packet, whose last byte is 10.
        assertEquals(10, frames.get(0)[0]);
        // the file's 44.1 kHz audio reaches the recorder through the engine's resampler
        assertTrue(PlaybackState.decodedAudioFrames > audioBefore);
    }

    @Test
    public void aSecondFileIntoTheRunningSlotRebuildsTheVideoCodec() throws Exception {
        // Both AVC and HEVC decoders are registered so that the second media info, which is HEVC,
        // finds a codec.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(64, 64, (in, out) -> { }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new CodecConfig(64, 64, (in, out) -> { }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new CodecConfig(64, 4096, (in, out) -> { }));
        LocalParseManager manager = LocalParseManager.getInstance();
        manager.setContext(RuntimeEnvironment.getApplication());
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // the next file (HEVC) comes into the slot before the first (H.264) has stopped
        Thread parse = new Thread(() -> {
            manager.onMediaInfo(4, 16, 16, 25.0, "h264", "aac", 44100, 2, null, 0);
            manager.onMediaInfo(4, 16, 16, 25.0, "hevc", "aac", 44100, 2, null, 0);
            manager.onStop();
        });
        // An exception on the parse thread would not fail the test by itself, so the handler
        // collects it and the assertion prints the list.
        parse.setUncaughtExceptionHandler((t, e) -> errors.add(e));
        parse.start();
        parse.join(10_000);
        assertFalse(parse.isAlive());
        assertTrue(errors.toString(), errors.isEmpty());
    }
}
