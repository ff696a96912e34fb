/*
 * Each test builds an AudioRecorder after RecorderHost.setUpPhone, queues 4-byte PCM chunks and
 * compares the clip file with the chunks joined in queue order. This comparison works because that
 * setup's FLAC encoder passes the PCM through unchanged. The cases are: steady input, input after
 * a long idle, input still queued at stop, a path that cannot be opened, and no encoder at all.
 */
package com.gardario.android.foxshow.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import java.io.File;
import java.nio.file.Files;

import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.mediaMind.NotFindEncodeCodecException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The story voice clip as MediaMind records it: PCM chunks queued on the recorder are FLAC-encoded
 * into its file; without a FLAC encoder the recorder refuses to be made.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @Test
    public void queuedPcmIsEncodedIntoTheClipFile() throws Exception {
        RecorderHost.setUpPhone(); // its FLAC encoder passes the PCM through
        AudioRecorder recorder = new AudioRecorder(64000, 48000, AudioFormat.CHANNEL_IN_MONO);
        recorder.startRecorder();
        for (int i = 1; i <= 3; i++) {
            recorder.queueAudioData(new byte[] {(byte) i, (byte) (10 * i), 0, 0});
        }
        File file = new File(recorder.getEncodeFilePath());
        // Polls for up to 2 s (100 × 20 ms) until all three 4-byte chunks, 12 bytes in total, are
        // in the file.
        for (int i = 0; i < 100 && file.length() < 12; i++) {
            Thread.sleep(20);
        }
        recorder.stopRecorder();

        // The three chunks appear in the order they were queued, with nothing added between them.
        assertArrayEquals(new byte[] {1, 10, 0, 0, 2, 20, 0, 0, 3, 30, 0, 0}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pcmQueuedAfterASilenceStillReachesTheClipFile() throws Exception {
        RecorderHost.setUpPhone();
        AudioRecorder recorder = new AudioRecorder(64000, 48000, AudioFormat.CHANNEL_IN_MONO);
        recorder.startRecorder();
        Thread.sleep(1000); // a second without PCM: more passes than the encoder has input buffers
        recorder.queueAudioData(new byte[] {1, 10, 0, 0});
        File file = new File(recorder.getEncodeFilePath());
        for (int i = 0; i < 100 && file.length() < 4; i++) {
            Thread.sleep(20);
        }
        recorder.stopRecorder();

        assertArrayEquals(new byte[] {1, 10, 0, 0}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pcmStillQueuedAtTheStopReachesTheClipFile() throws Exception {
        RecorderHost.setUpPhone();
        AudioRecorder recorder = new AudioRecorder(64000, 48000, AudioFormat.CHANNEL_IN_MONO);
        recorder.startRecorder();
        for (int i = 1; i <= 3; i++) {
            recorder.queueAudioData(new byte[] {(byte) i, (byte) (10 * i), 0, 0});
        }
        // Stop is called straight after queuing, without waiting, so the full 12 bytes show that
        // stop drains what is still queued.
        recorder.stopRecorder();

        assertArrayEquals(new byte[] {1, 10, 0, 0, 2, 20, 0, 0, 3, 30, 0, 0},
                Files.readAllBytes(new File(recorder.getEncodeFilePath()).toPath()));
    }

    @Test
    public void aClipFileThatCannotBeOpenedStillLetsTheRecorderStop() throws Exception {
        RecorderHost.setUpPhone();
        // This throwaway recorder only supplies the path, and file.delete() returning true shows
        // that making a recorder already creates its clip file at that path.
        File file = new File(new AudioRecorder(64000, 48000, AudioFormat.CHANNEL_IN_MONO).getEncodeFilePath());
        assertTrue(file.delete() && file.mkdir()); // a folder in its place: the file cannot be opened
        AudioRecorder recorder = new AudioRecorder(64000, 48000, AudioFormat.CHANNEL_IN_MONO);
        recorder.startRecorder();
        recorder.queueAudioData(new byte[] {1, 10, 0, 0});
        // The test passes as long as startRecorder, queueAudioData and stopRecorder all return
        // without throwing.
        recorder.stopRecorder();

        // Removing the folder resets the path; the delete succeeds only because the folder is
        // still empty.
        assertTrue(file.delete());
    }

    @Test(expected = NotFindEncodeCodecException.class)
    public void withoutAFlacEncoderTheRecorderIsRefused() throws Exception {
        // No setUpPhone here, so no FLAC encoder is registered and the constructor throws.
        new AudioRecorder(64000, 48000, AudioFormat.CHANNEL_IN_MONO);
    }
}
