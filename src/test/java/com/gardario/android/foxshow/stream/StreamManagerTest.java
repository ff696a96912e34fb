/*
 * Runs StreamManager against a local HTTP server holding named destinations. It fetches the
 * destination list, builds a StreamListAdapter over it, then starts and stops a push, and checks
 * that a refused push shows the service's message. The manager is a singleton and contentList is
 * static, so setUp points the manager's service URL at the server and clears both before each
 * test. Requests finish asynchronously, so results are awaited by polling.
 */
package com.gardario.android.foxshow.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardario.android.foxshow.model.ContentBean;
import com.gardario.android.foxshow.model.StreamConfigurationBean;
import com.gardario.android.foxshow.model.StreamingActionBean;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J9: destinations listed from the account service, a push started and stopped on one of them. */
@RunWith(RobolectricTestRunner.class)
public class StreamManagerTest {
    private StandInServer server;
    private StreamManager manager;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the server take any free port, which port() then reports for the service
        // URL.
        server = new StandInServer(0);
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).edit()
                .putString("TVUME_URL", "http://127.0.0.1:" + server.port() + "/me").commit();
        manager = StreamManager.getInstance();
        manager.init(context);
        manager.clearCache();
        // Null is the not-yet-fetched state that the first test waits to see change.
        StreamManager.contentList = null;
        manager.setSession("session-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, and returns quietly on timeout; the
        // assertions that follow report any failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void listsDestinationsThenStartsAndStopsAPush() throws Exception {
        server.addDestination("Channel A", "Y", false);
        server.addDestination("Page B", "F", true);

        manager.fetchDestinationList();
        waitFor(() -> StreamManager.contentList != null);

        // The dialog's list shows them under group 1 and tells an expired choice apart.
        StreamConfigurationBean saved = new StreamConfigurationBean();
        saved.setName("Page B");
        saved.setType("F");
        // Receivers R1 and R2 with R2 current, and a saved choice of Page B, which the server
        // holds as expired.
        StreamListAdapter adapter = new StreamListAdapter(Arrays.asList("R1", "R2"), saved, "R2");
        assertEquals(2, adapter.getChildrenCount(1));
        assertEquals("Channel A", ((ContentBean) adapter.getChild(1, 0)).getName());
        assertEquals("R2", adapter.getCurrentChoice());
        assertTrue(adapter.expired);
        // Choosing live Channel A clears expired; a receiver of N/A with no new list leaves R2 as
        // the current choice.
        adapter.update("Channel A", "Y", "N/A", null);
        assertFalse(adapter.expired);
        assertEquals("R2", adapter.getCurrentChoice());
        // A new list holding R3, with R3 chosen, makes R3 current.
        adapter.update(null, null, "R3", Arrays.asList("R1", "R3"));
        assertEquals("R3", adapter.getCurrentChoice());
        // With no choice and a list that lacks R3, the current choice becomes null.
        adapter.update(null, null, null, Arrays.asList("R1"));
        assertNull(adapter.getCurrentChoice());

        StreamingActionBean action = new StreamingActionBean();
        action.setName(adapter.getSelectedName());
        // The selected name is Channel A from the earlier update, and the server records it as its
        // push target.
        manager.startPush(action, "Y");
        waitFor(manager::isPushing);
        assertTrue(manager.isPushing());
        assertEquals("Channel A", server.pushingTo);

        // Stopping is asynchronous too, and the server clears pushingTo when the push ends.
        manager.stopPush();
        waitFor(() -> !manager.isPushing());
        assertFalse(manager.isPushing());
        assertNull(server.pushingTo);
    }

    @Test
    public void refusedPushShowsTheServiceMessage() throws Exception {
        server.addDestination("Page B", "F", true);
        StreamingActionBean action = new StreamingActionBean();
        action.setName("Page B");
        manager.startPush(action, "F");
        // The refusal comes back asynchronously and its toast needs the main looper to run, so
        // each pass sleeps and then idles the looper, for up to about five seconds or until a
        // toast appears.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("destination expired", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isPushing());
    }
}
