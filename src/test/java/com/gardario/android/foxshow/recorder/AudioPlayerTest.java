/*
 * Feeds return-voice frames into TVUEngine's static onIFBDataRecv by reflection and captures what
 * AudioPlayer writes to its AudioTrack. The first test uses the phone setup's AMR-NB decoder and
 * expects one 320-byte write. The second registers its own decoder to check that each decoded
 * output, whatever its length, is written in one piece. The listener is registered statically on
 * ShadowAudioTrack, so each test removes it.
 */
package com.gardario.android.foxshow.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.RecorderHost;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * Return voice as the recorder screen plays it: AMR frames the engine delivers are decoded and
 * written to the voice-call AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Test
    public void engineVoiceFramesAreDecodedToTheAudioTrack() throws Exception {
        RecorderHost.setUpPhone(); // its AMR-NB decoder gives 20 ms of 8 kHz mono for each frame
        LinkedBlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
        // Runs on the playing thread, so results go through a blocking queue that the test polls
        // with a timeout.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> played.offer(pcm);
        ShadowAudioTrack.addAudioDataListener(listener);

        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
        player.start(false);
        // The codec reports its output format first, so the first frame's PCM leaves with the next.
        for (int i = 0; i < 2; i++) {
            // The arguments are the frame bytes, their count and a third int passed as 0.
            ReflectionHelpers.callStaticMethod(TVUEngine.class, "onIFBDataRecv",
                    ReflectionHelpers.ClassParameter.from(byte[].class, new byte[] {7, 9, 0, 0}),
                    ReflectionHelpers.ClassParameter.from(int.class, 4),
                    ReflectionHelpers.ClassParameter.from(int.class, 0));
        }
        // 20 ms at 8 kHz is 160 samples; at two bytes each that gives the 320 bytes asserted
        // below.
        byte[] pcm = played.poll(5, TimeUnit.SECONDS);
        player.stop(true);
        ShadowAudioTrack.removeAudioDataListener(listener);

        assertNotNull(pcm);
        assertEquals(320, pcm.length);
    }

    @Test
    public void voiceOutputsOfAnySizeArePlayedWhole() throws Exception {
        // each byte of a frame decodes to 80 bytes of PCM
        ShadowMediaCodec.addDecoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(64, 1024,
                (in, out) -> {
                    // Output size scales with the frame: 4 bytes in gives 320 out, within the
                    // 1024-byte output buffer.
                    out.put(new byte[in.remaining() * 80]);
                    in.position(in.limit());
                }));
        LinkedBlockingQueue<Integer> played = new LinkedBlockingQueue<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> played.offer(pcm.length);
        ShadowAudioTrack.addAudioDataListener(listener);

        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
        player.start(false);
        for (int size : new int[] {4, 8, 2, 2}) {
            ReflectionHelpers.callStaticMethod(TVUEngine.class, "onIFBDataRecv",
                    ReflectionHelpers.ClassParameter.from(byte[].class, new byte[size]),
                    ReflectionHelpers.ClassParameter.from(int.class, size),
                    ReflectionHelpers.ClassParameter.from(int.class, 0));
        }
        // Frames of 4, 8, 2 and 2 bytes decode to 320, 640, 160 and 160. Since a frame's PCM
        // leaves with the next frame, only three writes are awaited, each expected to carry one
        // whole output.
        Integer[] lengths = {played.poll(5, TimeUnit.SECONDS), played.poll(5, TimeUnit.SECONDS), played.poll(5, TimeUnit.SECONDS)};
        player.stop(true);
        ShadowAudioTrack.removeAudioDataListener(listener);

        assertEquals("[320, 640, 160]", java.util.Arrays.toString(lengths));
    }
}
