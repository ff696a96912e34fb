package com.gardario.android.foxshow.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.tvutalkshow.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** J18: a scanned control-centre code asks the centre for its servers and stores the new addresses. */
@RunWith(RobolectricTestRunner.class)
public class TVUCCTokenInfoTest {
    private HttpServer centre;

    @After
    public void tearDown() {
        centre.stop(0);
    }

    @After
    public void restoreScreenFlag() {
        TvuUtils.useNewRecorder = false;
    }

    @Test
    public void changedServerAddressesAreStoredAndARestartOffered() throws Exception {
        String answer = "{\"errorCode\":\"0x0\",\"errorInfo\":{\"PSIP\":\"127.0.0.1\",\"PSPort\":4300,"
                + "\"MSGPipeIP\":\"127.0.0.1\",\"MSGPipePort\":4301,\"TokenIP\":\"127.0.0.1\",\"TokenPort\":4302,"
                + "\"BlobIP\":\"127.0.0.1\",\"BlobPort\":4303,\"AlertUrl\":\"http://127.0.0.1:4304/tvucc/a.jsp\","
                + "\"UserUrl\":\"http://127.0.0.1:4305/u\",\"TPCUrl\":\"http://127.0.0.1:4306/c\","
                + "\"TVUMe\":\"http://127.0.0.1:4307/me\",\"TPDS\":\"http://127.0.0.1:4308/d\",\"WebRTC\":\"http://127.0.0.1:4309/\"}}";
        centre = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        centre.createContext("/tvucc/token_enviroment.action", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        centre.start();
        TvuUtils.useNewRecorder = true;
        RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).get();
        SharedPreferences config = recorder.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);

        TVUCCTokenInfo.doRequestConfigInfoTask(recorder, config, "123456",
                "127.0.0.1:" + centre.getAddress().getPort());
        for (int i = 0; i < 100 && !config.contains("PEER_SERVICE_IP"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        assertEquals("Custom", config.getString("MODE", null));
        assertEquals(4300, config.getInt("PEER_SERVICE_PORT", 0));
        assertEquals("http://127.0.0.1:4307/me", config.getString("TVUME_URL", null));
        assertEquals("http://127.0.0.1:4309/", config.getString("VOIP_URL", null));
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        assertEquals(recorder.getString(R.string.str_restart), shadowOf(restart).getMessage().toString());
    }
}
