package com.gardario.android.foxshow.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import standin.VoiceServer;

/** The listener service runs in the foreground and keeps the device logged in to the voice server until it stops. */
@RunWith(RobolectricTestRunner.class)
public class TVUVoiceListenerServiceTest {

    private final VoiceServer server = new VoiceServer(0);

    public TVUVoiceListenerServiceTest() throws Exception {
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void foregroundServiceLogsInUntilDestroyed() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).edit()
                .putString("VOIP_URL", "http://127.0.0.1:" + server.port() + "/")
                .putString("DEVICE_PEER_ID", "listener-peer").commit();

        // A stop first drops the socket an earlier screen left to another server; the next start reads VOIP_URL.
        Robolectric.buildService(TVUVoiceListenerService.class).create().destroy();
        ServiceController<TVUVoiceListenerService> controller = Robolectric.buildService(TVUVoiceListenerService.class);
        TVUVoiceListenerService service = controller.create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(17, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("TVUNotification_17", foreground.getChannelId());
        assertTrue(within(10000, () -> server.peers.containsKey("listener-peer")));

        controller.destroy();
        assertTrue(within(10000, () -> !server.peers.containsKey("listener-peer")));
        assertFalse(server.received.isEmpty());
    }
}
