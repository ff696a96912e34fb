/*
 * Checks the request bodies HttpUtil sends, against a JDK HttpServer on a loopback port. The
 * server's handler records each request as its Content-Type header, a bar and then the body, into
 * a queue the tests read. The last argument of enqueuePost picks the body: 17 sends the map as
 * form fields, 18 as one JSON object, and 3 sends nothing that reaches the server. Calls are
 * asynchronous, so each check waits on the queue.
 */
package com.gardario.android.foxshow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The story and stream clients post through HttpUtil: form fields (17) or one JSON object (18). */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private HttpServer server;
    /**
     * Capacity 4 is more than any test records; add throws if the queue ever fills.
     */
    private final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);
    private String url;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, and the URL is built from the port the server got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/story";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Closes each response so its connection is released; failures are ignored because the tests
     * judge only what the server received.
     */
    private static final Callback IGNORE = new Callback() {
        @Override public void onFailure(Call call, IOException e) { }
        @Override public void onResponse(Call call, Response response) { response.close(); }
    };

    @Test
    public void postsMapAsFormOrAsJsonStrings() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("story_id", "7");
        map.put("name", "a b");

        HttpUtil.enqueuePost(url, map, IGNORE, 17);
        // poll waits up to ten seconds and returns null on timeout.
        String form = bodies.poll(10, TimeUnit.SECONDS);
        assertTrue(form, form.startsWith("application/x-www-form-urlencoded"));
        // The form body keeps the map's insertion order and encodes the space as %20, not +.
        assertTrue(form, form.endsWith("|story_id=7&name=a%20b"));

        HttpUtil.enqueuePost(url, map, IGNORE, 18);
        String json = bodies.poll(10, TimeUnit.SECONDS);
        assertTrue(json, json.startsWith("application/json"));
        JSONObject sent = new JSONObject(json.substring(json.indexOf('|') + 1));
        // The value 7 comes back as the string "7", so map values are sent as JSON strings.
        assertEquals("7", sent.get("story_id"));
        assertEquals("a b", sent.getString("name"));
    }

    @Test
    public void otherFormTypeSendsNothingAndNullMapThrows() throws Exception {
        HttpUtil.enqueuePost(url, new LinkedHashMap<>(), IGNORE, 3);
        HttpUtil.enqueueGet(url, IGNORE);
        // The GET sends no Content-Type header and no body, so its record reads null followed by
        // the bar; this is the only record expected here.
        assertEquals("null|", bodies.poll(10, TimeUnit.SECONDS));
        try {
            // A null map is rejected before any request is made, with a NullPointerException
            // carrying this message.
            HttpUtil.enqueuePost(url, null, IGNORE, 17);
            throw new AssertionError("no exception");
        } catch (NullPointerException expected) {
            assertEquals("formBodyParam is null", expected.getMessage());
        }
    }
}
