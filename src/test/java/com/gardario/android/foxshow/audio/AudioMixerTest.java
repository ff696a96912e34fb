/*
 * Feeds two 16-bit PCM buffers in the platform's native byte order into the AudioMixer singleton
 * and reads the mixed buffer back as samples. The first buffer is the playback and the second the
 * microphone. The tests pin how loud microphone input lowers the playback, how overflowing sums
 * are clamped and how buffers of different length are refused.
 */
package com.gardario.android.foxshow.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Local-file playback audio mixed with the microphone, as AudioRecorder2 does for picture-in-picture. */
@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {

    /**
     * Two bytes per sample. The cast to short keeps only the low 16 bits of each int.
     */
    private static byte[] pcm(int... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        for (int s : samples) {
            buffer.putShort((short) s);
        }
        return buffer.array();
    }

    private static short[] samples(byte[] pcm) {
        short[] out = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.nativeOrder()).asShortBuffer().get(out);
        return out;
    }

    @Test
    public void playbackIsLoweredAsTheMicrophoneGetsLouder() {
        AudioMixer mixer = AudioMixer.getInstance();

        // a silent microphone leaves the playback as it is
        short[] quiet = samples(mixer.mixAudio(pcm(1000, -2000), pcm(0, 0)));
        assertEquals(1000, quiet[0]);
        assertEquals(-2000, quiet[1]);

        // a loud microphone (about -6 dB) takes the playback down to a fifth
        short[] loud = samples(mixer.mixAudio(pcm(1000, -2000), pcm(16000, 16000)));
        // Worked: 16000 + 1000 / 5 = 16200, and 16000 + (-2000) / 5 = 15600.
        assertEquals(16200, loud[0]);
        assertEquals(15600, loud[1]);
    }

    @Test
    public void sumsBeyondSixteenBitsAreClampedAndUnequalBuffersRefused() {
        short[] mixed = samples(AudioMixer.getInstance().mixAudio(pcm(30000, -30000), pcm(30000, -30000)));
        // 30000 + 30000 = 60000 is past 32767 even after the playback is lowered, so it saturates,
        // and the negative side goes to -32768.
        assertEquals(Short.MAX_VALUE, mixed[0]);
        assertEquals(Short.MIN_VALUE, mixed[1]);

        // Buffers of different length give null instead of a mix.
        assertNull(AudioMixer.getInstance().mixAudio(pcm(1, 2), pcm(1)));
    }
}
