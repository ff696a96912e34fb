package com.gardario.android.foxshow.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.gardario.android.engine.TVUEngine;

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
        // The fake decoder turns each frame into 4 PCM bytes.
        ShadowMediaCodec.addDecoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(64, 4,
                (in, out) -> {
                    byte[] amr = new byte[in.remaining()];
                    in.get(amr);
                    out.put(new byte[] {amr[0], amr[1], amr[0], amr[1]});
                }));
        LinkedBlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> played.offer(pcm);
        ShadowAudioTrack.addAudioDataListener(listener);

        AudioPlayer player = new AudioPlayer(RuntimeEnvironment.getApplication());
        player.start2(false);
        // The codec reports its output format first, so the first frame's PCM leaves with the next.
        for (int i = 0; i < 2; i++) {
            ReflectionHelpers.callStaticMethod(TVUEngine.class, "onIFBDataRecv",
                    ReflectionHelpers.ClassParameter.from(byte[].class, new byte[] {7, 9, 0, 0}),
                    ReflectionHelpers.ClassParameter.from(int.class, 4),
                    ReflectionHelpers.ClassParameter.from(int.class, 0));
        }
        byte[] pcm = played.poll(5, TimeUnit.SECONDS);
        player.stop(true);
        ShadowAudioTrack.removeAudioDataListener(listener);

        assertNotNull(pcm);
        assertArrayEquals(new byte[] {7, 9, 7, 9}, pcm);
    }
}
