/*
 * Robolectric test that drives the recorder screen end to end. It initialises the engine, signs in
 * through SessionManager and ChatEngine, picks the chat room from the selector, then presses LIVE
 * twice. Progress is checked through TvuUtils.liveState, the status, time and bitrate views, and
 * the bytes a ShadowAudioTrack listener sees written to an 8 kHz track. The @After method removes
 * the listener, the session, the sign-in and the recorder, so later tests start signed out with no
 * recorder.
 */
package app.chat.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.tvutalkshow.R;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Signed in, the chat room (the account's TVUME) leads the receiver list; LIVE goes live to it (the studio's voice
 * plays) and back to standby.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatEngineTest {

    private RecorderActivity host;
    private final AtomicInteger voice = new AtomicInteger(); // bytes written to the studio voice's 8 kHz AudioTrack
    /**
     * Counts only 8000 Hz tracks, so audio written at other rates is not taken for the voice.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, pcm, format) -> {
        if (format.getSampleRate() == 8000) {
            voice.addAndGet(pcm.length);
        }
    };

    @After
    public void releaseRecorder() {
        ShadowAudioTrack.removeAudioDataListener(heard);
        SessionManager.clearSession();
        ChatEngine.setTVUMeInfo(""); // signed out, as the logout does
        RecorderHost.release(host);
    }

    /**
     * Polls up to 200 times with 20 ms sleeps, about 4 s in all, and idles the main looper each
     * round so that posted UI work runs; the final assertion fails the test if the condition never
     * held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, condition.getAsBoolean());
    }

    @Test
    public void liveButtonGoesLiveToTheChatRoomAndBack() throws InterruptedException {
        TVUEngine.getInstance().initialize(RuntimeEnvironment.getApplication()); // as AppStart does
        ShadowAudioTrack.addAudioDataListener(heard);
        host = RecorderHost.create();
        RecorderHost.resume(host); // capturing
        SessionManager.setSession("5e55"); // signed in, as the login does
        SessionManager.setUserId("4242");
        ChatEngine.setTVUMeInfo("5e55");
        // The room list is read back as a comma-terminated string with a single entry.
        assertEquals("TVUME,", ChatEngine.getRoomList());
        host.findViewById(R.id.buttonSelectR).performClick();
        // The selector's first child holds the rows; row 0 is the chat room that was just checked
        // as first in the list.
        ViewGroup list = (ViewGroup) ((ViewGroup) RecorderActivity.selectRView.findViewById(R.id.select_view_id)).getChildAt(0);
        list.getChildAt(0).performClick();
        assertEquals("TVUME", SelectRView.getCurrentR());

        View live = host.findViewById(R.id.buttonStartR);
        TextView status = host.findViewById(R.id.live_status);
        live.performClick();
        // Counts as live only once liveState is 1 and the timer has written text.
        waitFor(() -> TvuUtils.liveState == 1 && ((TextView) host.findViewById(R.id.live_time)).getText().length() > 0);
        assertEquals(host.getString(R.string.live_status_live), status.getText().toString());
        assertEquals("TVUME", ((TextView) host.findViewById(R.id.r_info)).getText().toString());
        TextView bitrate = host.findViewById(R.id.live_bitrate);
        // The pattern matches empty text, "kbps", " kbps", "0kbps" and "0 kbps"; the wait ends
        // once the text is anything else.
        waitFor(() -> !bitrate.getText().toString().matches("0? ?kbps|")); // the capture's bytes
        waitFor(() -> voice.get() > 0); // the studio's voice (the stand-in's echo of the sound) is played

        // A second click on the same button ends the live session.
        live.performClick();
        waitFor(() -> TvuUtils.liveState == 0);
        assertEquals(host.getString(R.string.live_status_standby), status.getText().toString());
    }
}
