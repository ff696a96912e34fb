package com.gardario.android.foxshow.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaFormat;

import java.io.File;
import java.nio.file.Files;

import com.gardario.android.foxshow.mediaMind.NotFindEncodeCodecException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The story voice clip as MediaMind records it: PCM chunks queued on the recorder are FLAC-encoded
 * into its file; without a FLAC encoder the recorder refuses to be made.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @Test
    public void queuedPcmIsEncodedIntoTheClipFile() throws Exception {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.flac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, 48000, 1))
                        .setIsEncoder(true).build())
                .build());
        // The fake encoder writes each chunk's first two bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_FLAC, new ShadowMediaCodec.CodecConfig(64, 2,
                (in, out) -> {
                    out.put(in.get());
                    out.put(in.get());
                }));
        AudioRecorder recorder = new AudioRecorder(64000, 48000, AudioFormat.CHANNEL_IN_MONO);
        recorder.startRecorder();
        for (int i = 1; i <= 3; i++) {
            recorder.queueAudioData(new byte[] {(byte) i, (byte) (10 * i), 0, 0});
        }
        File file = new File(recorder.getEncodeFilePath());
        for (int i = 0; i < 100 && file.length() < 4; i++) {
            Thread.sleep(20);
        }
        recorder.stopRecorder();

        byte[] clip = Files.readAllBytes(file.toPath());
        assertTrue(clip.length >= 4);
        assertArrayEquals(new byte[] {1, 10, 2, 20}, java.util.Arrays.copyOf(clip, 4));
    }

    @Test(expected = NotFindEncodeCodecException.class)
    public void withoutAFlacEncoderTheRecorderIsRefused() throws Exception {
        new AudioRecorder(64000, 48000, AudioFormat.CHANNEL_IN_MONO);
    }
}
