/*
 * Drives FoxShowPresenter's call-in flow against a StandInServer on a free port, and sends the
 * presenter's HTTP through it by setting the JVM-wide http.proxyHost and http.proxyPort
 * properties. The Screen keeps, in order, everything the presenter tells the view. await polls
 * that record while idling Robolectric's main looper, so updates posted back to the main thread
 * get delivered. joinQueue is the shared first step: it opens a topic, starts a call and checks
 * the caller is first in that topic's queue. Each test then edits or clears that queue entry to
 * decide what the next queryStatus reports.
 */
package com.gardario.android.foxshow.foxshowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.gardario.android.tvutalkshow.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The call-in queue as the recorder screen drives it (J8), against the stand-in through the HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class FoxShowPresenterTest {
    /** What the screen is told, in order. */
    static class Screen implements FoxShowView {
        /**
         * A CopyOnWriteArrayList lets entries be added while the test thread scans the list with
         * contains.
         */
        final List<Object> told = new CopyOnWriteArrayList<>();
        @Override public AssetFileDescriptor getRingtoneDescriptor(String name) { return null; }
        @Override public void showToast(int strID) { told.add("toast " + strID); }
        /**
         * Status texts are stored as bare Integer resource ids, while toasts and calling changes
         * are stored as prefixed strings, so contains(R.string.x) can only match a status text.
         */
        @Override public void setStatusText(int strID) { told.add(strID); }
        @Override public void setRinging(boolean ringing) { }
        @Override public void setCalling(boolean calling) { told.add("calling " + calling); }
        @Override public void resetView() { told.add("reset"); }
    }

    private StandInServer server;
    private final Screen screen = new Screen();
    private FoxShowPresenter presenter;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server bind any free port, and server.port() reports that port for the
        // proxy setting below.
        server = new StandInServer(0);
        server.start();
        // These are process-wide system properties, so tearDown must clear them; otherwise later
        // tests in the same JVM would send plain HTTP to a stopped server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // The view is attached right after construction, before any call, so every presenter
        // callback has a Screen to report to.
        presenter = new FoxShowPresenter(null);
        presenter.attachView(screen);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * Runs up to 500 rounds of 20 ms, about 10 s, idling the main looper each round; the final
     * assert fails the test if the condition never came true.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<Map<String, Object>> joinQueue() throws InterruptedException {
        // The queue list is fetched before startCall, so the test holds the same list the server
        // appends the caller to and can later edit its entries.
        List<Map<String, Object>> queue = server.queues.get(server.addTopic("Evening show"));
        presenter.startCall("Ann", "About the bridge");
        // The queue is read only after "calling true" arrives, which shows the join request has
        // completed.
        await(() -> screen.told.contains("calling true"));
        assertEquals("Ann", queue.get(0).get("Name"));
        return queue;
    }

    @Test
    public void callerWaitsIsTakenAndLeavesWhenEliminated() throws Exception {
        List<Map<String, Object>> queue = joinQueue();
        presenter.queryStatus();
        await(() -> screen.told.contains(R.string.str_fox_show_waiting));

        // The presenter's status follows the entry's "Status" field: no field gives waiting,
        // "Working" gives connected, and "Eliminated" ends the call.
        queue.get(0).put("Status", "Working");
        presenter.queryStatus();
        await(() -> screen.told.contains(R.string.str_fox_show_connected));

        queue.get(0).put("Status", "Eliminated");
        presenter.queryStatus();
        // Elimination must both reset the view and remove the caller from the server's queue.
        await(() -> screen.told.contains("reset") && queue.isEmpty());
        assertTrue(screen.told.contains(R.string.str_fox_show_call_action));
        assertTrue(!presenter.isCallActive());
    }

    @Test
    public void errorAnswersAreShown() throws Exception {
        // no topic open: the call fails
        presenter.startCall("Ann", "Hi");
        await(() -> screen.told.contains("reset"));
        // The failure toast is the very first thing told, so a failed start shows nothing before
        // it.
        assertEquals("toast " + R.string.str_fox_show_connect_failed, screen.told.get(0));

        // dropped from the queue by the studio: the status query answers 404
        screen.told.clear();
        // told was just cleared so the checks below see only this phase, and clearing the returned
        // queue removes the caller behind the presenter's back.
        joinQueue().clear();
        presenter.queryStatus();
        await(() -> screen.told.contains("reset"));
        assertTrue(screen.told.contains("toast " + R.string.str_fox_show_connect_failed));
    }
}
