/*
 * Checks that AutoSyncHttpRequest's add and delete calls reach a local StandInServer. The server
 * listens on a system-chosen port, the default ProxySelector routes every request to it, and the
 * test reads the server's autoSync map after each call. The earlier selector is restored after
 * each test, so later tests are not routed through the proxy.
 */
package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The local auto-sync command (J19). Its port is fixed in the code, so the request reaches the stand-in by proxy. */
@RunWith(RobolectricTestRunner.class)
public class AutoSyncHttpRequestTest {
    private StandInServer server;
    /**
     * Captured when the instance is built, before startServer replaces it, so stopServer can put
     * the earlier selector back.
     */
    private final ProxySelector previous = ProxySelector.getDefault();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; port() reports the one actually bound, and the
        // proxy is pointed at that port.
        server = new StandInServer(0);
        server.start();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", server.port())));
    }

    @After
    public void stopServer() {
        ProxySelector.setDefault(previous);
        server.stop();
    }

    @Test
    public void fileIsAddedToAndRemovedFromTheAutoSyncList() throws Exception {
        AutoSyncHttpRequest.addFileToLibcore("r1", "/sdcard/clip.mp4");
        // After the add, the map's single entry holds exactly the added path. The delete empties
        // that list rather than removing the entry.
        assertEquals(Collections.singletonList("/sdcard/clip.mp4"), server.autoSync.values().iterator().next());
        AutoSyncHttpRequest.deleteFileFromLibcore("r1", "/sdcard/clip.mp4");
        assertTrue(server.autoSync.values().iterator().next().isEmpty());
    }
}
