/*
 * Each test gets a VoiceServer from VoiceStudio, stopped afterwards. The test starts
 * TVUVoiceListenerService, checks its foreground notification, then watches the server's peer list
 * to see the login appear and, after destroy, disappear.
 */
package com.gardario.android.foxshow.service;

import static com.gardario.android.foxshow.webrtc.VoiceStudio.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;

import com.gardario.android.foxshow.webrtc.VoiceStudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.VoiceServer;

/** The listener service runs in the foreground and keeps the device logged in to the voice server until it stops. */
@RunWith(RobolectricTestRunner.class)
public class TVUVoiceListenerServiceTest {

    private VoiceServer server;

    @Before
    public void startServer() throws Exception {
        server = VoiceStudio.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void foregroundServiceLogsInUntilDestroyed() throws Exception {
        // A stop first drops the socket an earlier screen left to another server; the next start reads VOIP_URL.
        Robolectric.buildService(TVUVoiceListenerService.class).create().destroy();
        ServiceController<TVUVoiceListenerService> controller = Robolectric.buildService(TVUVoiceListenerService.class);
        TVUVoiceListenerService service = controller.create().get();
        // Started with a null intent, as a restart of a sticky service would be.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // The notification id and its channel name both carry 17.
        assertEquals(17, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("TVUNotification_17", foreground.getChannelId());
        // await keeps checking until the server lists the device as peer "phone-1".
        await(() -> server.peers.containsKey("phone-1"));

        controller.destroy();
        await(() -> !server.peers.containsKey("phone-1"));
        // The server must have received messages from the device during the session.
        assertFalse(server.received.isEmpty());
    }
}
