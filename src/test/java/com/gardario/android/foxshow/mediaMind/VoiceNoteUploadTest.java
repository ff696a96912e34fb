package com.gardario.android.foxshow.mediaMind;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.gardario.android.foxshow.util.HttpUtil;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The voice note (J7) leaves as the story post the metadata uploader stand-in reads back. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteUploadTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void voiceNoteArrivesWithItsStoryAndSampleRate() throws Exception {
        byte[] flac = {'f', 'L', 'a', 'C', 0, 1, 2, (byte) 0xff};
        String url = "http://127.0.0.1:" + server.port() + "/metadataproto.MetadataUploader.PushAudio";
        CountDownLatch answered = new CountDownLatch(1);
        HttpUtil.enqueuePostStory(url, "42", 1000L, 3000L, Base64.encodeToString(flac, Base64.DEFAULT),
                "ab12", "ab12", 3, 0, 48000, new Callback() {
                    @Override public void onFailure(Call call, IOException e) { }
                    @Override public void onResponse(Call call, Response response) {
                        response.close();
                        answered.countDown();
                    }
                });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        Map<String, Object> note = server.voiceNotes.get(0);
        assertEquals("42", note.get("story_id"));
        assertEquals(48000L, note.get("sample_rate"));
        assertEquals(3000L, note.get("duration"));
        assertArrayEquals(flac, (byte[]) note.get("audio"));
    }
}
