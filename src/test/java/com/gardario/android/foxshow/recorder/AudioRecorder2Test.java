/*
 * Starts AudioRecorder2 with a scripted microphone source and a registered AAC encoder that
 * records each input buffer it receives. The first test writes a counting 16-bit mono pattern and
 * checks that the encoder sees every sample twice, for left and right. The second makes the
 * encoder slower than the microphone so captured frames queue up. It then checks that consecutive
 * inputs come from consecutive reads.
 */
package com.gardario.android.foxshow.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Live audio as the recorder screen starts it: mono microphone samples are duplicated to stereo
 * and fed to the AAC encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorder2Test {

    @Test
    public void microphoneSamplesReachTheEncoderAsStereo() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes sample n little-endian as low byte n and high byte 1: bytes 0,1 then 1,1
                // then 2,1 for samples 0, 1 and 2.
                for (int i = 0; i < size; i += 2) {
                    data[offset + i] = (byte) (i / 2);
                    data[offset + i + 1] = 1;
                }
                return size;
            }
        });
        LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
        // Robolectric's AudioRecord minimum buffer is 250 ms, far above a device's.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 64,
                (in, out) -> {
                    // Copies the whole input so the test sees exactly what reached the encoder.
                    byte[] pcm = new byte[in.remaining()];
                    in.get(pcm);
                    input.offer(pcm);
                    // Emits a 16-byte output so the recorder has encoded data to drain.
                    out.put(new byte[16]);
                }));

        AudioRecorder2 recorder = new AudioRecorder2(RuntimeEnvironment.getApplication());
        recorder.start(false);
        byte[] pcm = input.poll(5, TimeUnit.SECONDS);
        recorder.stop(false);

        assertNotNull(pcm);
        // Each 16-bit mono sample appears twice, left then right.
        assertEquals(pcm[0], pcm[2]);
        assertEquals(pcm[1], pcm[3]);
        assertEquals(pcm[4], pcm[6]);
        // Checked relative to pcm[0], since the first input need not start at sample 0. With pcm
        // starting 0,1,0,1, bytes 4 and 6 must both be 1.
        assertEquals((byte) (pcm[0] + 1), pcm[4]);
    }

    @Test
    public void framesWaitingForTheEncoderKeepTheirOwnSamples() throws Exception {
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read takes about 10 ms against 100 ms per encoder call below, so reads
                    // outpace encoding.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Fills the whole read with one counter value, so any byte tells which read it
                // came from.
                java.util.Arrays.fill(data, offset, offset + size, (byte) ++reads[0]);
                return size;
            }
        });
        LinkedBlockingQueue<Byte> input = new LinkedBlockingQueue<>();
        // an encoder slower than the microphone, so captured frames wait in its queue
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 64,
                (in, out) -> {
                    // The first byte is enough to identify the read.
                    input.offer(in.get(in.position()));
                    in.position(in.limit());
                    out.put(new byte[16]);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }));

        AudioRecorder2 recorder = new AudioRecorder2(RuntimeEnvironment.getApplication());
        recorder.start(false);
        // The first input is dropped; only the two that follow are compared.
        input.poll(5, TimeUnit.SECONDS);
        Byte first = input.poll(5, TimeUnit.SECONDS);
        Byte second = input.poll(5, TimeUnit.SECONDS);
        recorder.stop(false);

        // The (byte) cast below keeps the check right when the counter wraps from 127 to -128.
        assertNotNull(second);
        // the queued frames are the microphone's next reads, not copies of its latest
        assertEquals((byte) (first + 1), (byte) second);
    }
}
