package com.gardario.android.foxshow.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.gardario.android.foxshow.model.ContentBean;
import com.gardario.android.foxshow.model.StreamConfigurationBean;
import com.gardario.android.foxshow.model.StreamingActionBean;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J9: destinations listed from the account service, a push started and stopped on one of them. */
@RunWith(RobolectricTestRunner.class)
public class StreamManagerTest {
    private HttpServer server;
    private final BlockingQueue<String> requests = new ArrayBlockingQueue<>(8);
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private StreamManager manager;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(path + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] body = answers.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).edit()
                .putString("TVUME_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/me").commit();
        manager = StreamManager.getInstance();
        manager.init(context);
        manager.clearCache();
        StreamManager.contentList = null;
        manager.setSession("session-1");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private JSONObject nextRequest(String path) throws Exception {
        String request = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(request, request != null && request.startsWith(path + " "));
        return new JSONObject(request.substring(path.length() + 1));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void listsDestinationsThenStartsAndStopsAPush() throws Exception {
        answers.put("/me/stream/destinations", "{\"errorCode\":\"0x0\",\"content\":["
                + "{\"name\":\"Channel A\",\"type\":\"Y\",\"expired\":false,\"sharing\":false},"
                + "{\"name\":\"Page B\",\"type\":\"F\",\"expired\":true,\"sharing\":false}]}");
        answers.put("/me/stream/start", "{\"ErrorCode\":\"0x0\"}");
        answers.put("/me/stream/stop", "{\"ErrorCode\":\"0x0\"}");

        manager.fetchDestinationList();
        assertEquals("session-1", nextRequest("/me/stream/destinations").getString("session"));
        waitFor(() -> StreamManager.contentList != null);

        // The dialog's list shows them under group 1 and tells an expired choice apart.
        StreamConfigurationBean saved = new StreamConfigurationBean();
        saved.setName("Page B");
        saved.setType("F");
        StreamListAdapter adapter = new StreamListAdapter(Arrays.asList("R1", "R2"), saved, "R2");
        assertEquals(2, adapter.getChildrenCount(1));
        assertEquals("Channel A", ((ContentBean) adapter.getChild(1, 0)).getName());
        assertEquals("R2", adapter.getCurrentChoice());
        assertTrue(adapter.expired);
        adapter.update("Channel A", "Y", "N/A", null);
        assertFalse(adapter.expired);
        assertEquals("R2", adapter.getCurrentChoice());
        adapter.update(null, null, "R3", Arrays.asList("R1", "R3"));
        assertEquals("R3", adapter.getCurrentChoice());
        adapter.update(null, null, null, Arrays.asList("R1"));
        assertNull(adapter.getCurrentChoice());

        StreamingActionBean action = new StreamingActionBean();
        action.setName(adapter.getSelectedName());
        manager.startPush(action, "Y");
        JSONObject start = nextRequest("/me/stream/start");
        assertEquals("Channel A", start.getString("name"));
        assertEquals("session-1", start.getString("session"));
        waitFor(manager::isPushing);
        assertTrue(manager.isPushing());

        manager.stopPush2();
        assertEquals("Channel A", nextRequest("/me/stream/stop").getString("name"));
        waitFor(() -> !manager.isPushing());
        assertFalse(manager.isPushing());
    }

    @Test
    public void refusedPushShowsTheServiceMessage() throws Exception {
        answers.put("/me/stream/start", "{\"ErrorCode\":\"0x80000001\",\"ErrorMessage\":\"Destination busy\"}");
        manager.startPush(new StreamingActionBean(), "Y");
        nextRequest("/me/stream/start");
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Destination busy", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isPushing());
    }
}
