package app.chat.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.SelectRView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Signed in, the chat room leads the receiver list; going live through it shows the account service's refusal. */
@RunWith(RobolectricTestRunner.class)
public class ChatEngineTest {

    @Test
    public void signedInLiveGoesThroughTheChatRoom() throws InterruptedException {
        TVUApplication.getPrefs().edit().putString("VOIP_URL", "http://127.0.0.1:9/").commit();
        TvuUtils.useNewRecorder = true;
        TVUEngine.getInstance().initialize(RuntimeEnvironment.getApplication()); // as AppStart does
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).create().get();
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
