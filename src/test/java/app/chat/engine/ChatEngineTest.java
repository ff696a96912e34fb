package app.chat.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.SelectRView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Signed in, the chat room leads the receiver list; going live through it shows the account service's refusal. */
@RunWith(RobolectricTestRunner.class)
public class ChatEngineTest {

    private RecorderActivity host;

    @After
    public void releaseRecorder() {
        RecorderHost.release(host);
    }

    @Test
    public void signedInLiveGoesThroughTheChatRoom() throws InterruptedException {
        TVUEngine.getInstance().initialize(RuntimeEnvironment.getApplication()); // as AppStart does
        RecorderActivity recorder = host = RecorderHost.create();
        SelectRView receivers = new SelectRView(recorder, null);
        SelectRView.setCurrentR("N/A");
        SessionManager.setSession("5e55");
        SessionManager.setUserId("4242");
        assertEquals("TVUME,", ChatEngine.getRoomList());

        receivers.startStopR(0);
        assertEquals("TVUME", SelectRView.getCurrentR());

        receivers.startStopR(0);
        TextView message = ReflectionHelpers.getField(recorder.getMessageView(), "messageView");
        for (int i = 0; i < 100 && !"No receiver online".equals(message.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("No receiver online", message.getText().toString());

        SessionManager.clearSession();
        assertEquals("", ChatEngine.getRoomList());
    }
}
