/*
 * Runs the DJI video path end to end under Robolectric. Connecting a product through DJISDKManager
 * starts a stream that the decoder singleton cuts into packets, passes to a registered AVC codec
 * and hands to the frame listener as YUV 4:2:0 pictures. Each picture is summarised as a string of
 * its size and its first and last bytes, so a test sees both its dimensions and how many IDR
 * slices its packet held. Because the decoder is shared, setUp registers the codec and listener
 * before each test, and tearDown disconnects, releases and zeroes the size.
 */
package com.gardario.android.foxshow.osmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.tvutalkshow.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.util.ReflectionHelpers;

import dji.common.product.Model;
import dji.sdk.base.BaseProduct;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdk.useraccount.UserAccountManager;

/** The DJI video job (J12): a connected product's stream through the engine's parser and the decoder to the frame listener. */
@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A singleton shared with the app; tearDown undoes everything a test sets on it.
     */
    private final VideoDecoder decoder = VideoDecoder.getInstance();
    /**
     * Written on the decoder's thread and read on the test thread, hence a concurrent list.
     */
    private final List<String> frames = new CopyOnWriteArrayList<>();

    /** Robolectric decodes no H.264: each "decoded" picture is filled with the number of IDR slices in its packet. */
    private static void addDecoder() {
        // The input buffer is 64 KiB and the output 1920*1088*3/2 = 3133440 bytes, room for the
        // largest picture. The callback counts start codes 00 00 01 whose next byte has low five
        // bits equal to 5, the IDR NAL type. It then fills every output byte with that count.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(64 * 1024, 1920 * 1088 * 3 / 2, (in, out) -> {
            byte slices = 0;
            for (int i = in.position(); i + 3 < in.limit(); i++) {
                if (in.get(i) == 0 && in.get(i + 1) == 0 && in.get(i + 2) == 1 && (in.get(i + 3) & 0x1f) == 5) slices++;
            }
            while (out.hasRemaining()) out.put(slices);
        }));
    }

    @Before
    public void setUp() {
        addDecoder();
        // The DJI preference must be on before registerSdk runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.str_key_enable_dji_pref), true).commit();
        DjiStatusManager.getInstance().registerSdk();
        decoder.init(null);
        // A 1280x720 picture from a packet with one IDR slice reads "1280x720 11": the two digits
        // are yuv[0] and yuv[last], both 1. The " of N" part appears only when the buffer length
        // differs from w*h*3/2.
        decoder.setFrameListener((yuv, pts, w, h) -> frames.add(w + "x" + h + (yuv.length == w * h * 3 / 2 ? "" : " of " + yuv.length)
                + " " + yuv[0] + yuv[yuv.length - 1]));
    }

    @After
    public void tearDown() {
        DJISDKManager.getInstance().connectProduct(null);
        decoder.release();
        decoder.setFrameListener(null);
        decoder.setSizeListener(null);
        // The decoder writes its size, which would otherwise carry into the next test's checks.
        decoder.width = 0;
        decoder.height = 0;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 s without draining the main looper, so it suits conditions
        // set on other threads.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The extra of the last "dji_mode_status_changed" broadcast: true while no stream arrives. */
    private boolean noStream() {
        // Copies the broadcasts and scans them from the newest back; callers rely on at least one
        // such broadcast having been sent.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        for (int i = sent.size() - 1; ; i--) {
            if ("dji_mode_status_changed".equals(sent.get(i).getAction())) {
                return sent.get(i).getBooleanExtra("extra_dji_mode_status_changed", false);
            }
        }
    }

    @Test
    public void connectedProductsFramesReachTheFrameListener() throws Exception {
        DJISDKManager.getInstance().connectProduct(new Aircraft(Model.PHANTOM_4, false));
        // The connection change is the first broadcast, sent before the decoder is resumed.
        assertEquals("key_dji_sdk_connection_change", shadowOf(app).getBroadcastIntents().get(0).getAction());
        decoder.resume();
        waitFor(() -> frames.size() >= 5);
        // every packet the codec got was one whole key picture, cut from the stream at its start codes
        for (String frame : frames) {
            // One IDR slice per packet means each packet held exactly one key picture.
            assertEquals("1280x720 11", frame);
        }
        assertFalse(noStream());

        // unplugged, it sends no more: the decoder runs dry and tells the screens
        DJISDKManager.getInstance().connectProduct(null);
        waitFor(this::noStream);
        Thread.sleep(300); // a picture already in the codec may still come out
        // The count is taken after one wait and compared after a second, which shows output has
        // stopped, not merely slowed.
        int count = frames.size();
        Thread.sleep(300);
        assertEquals(count, frames.size());
    }

    /** HD live view streams 1920x1088 pictures; the screens and the frame listener get their 1920x1080. */
    @Test
    public void hdLiveViewIsDecodedAt1080() throws Exception {
        List<String> sizes = new CopyOnWriteArrayList<>();
        decoder.setSizeListener((w, h) -> sizes.add(w + "x" + h));
        // An anonymous BaseProduct of model OSMO; with HD live view on, its pictures are 1088
        // lines tall.
        DJISDKManager.getInstance().connectProduct(new BaseProduct(Model.OSMO) { });
        DjiStatusManager.getInstance().setHdLiveView(true);
        decoder.resume();
        // No " of N" in the string means the buffer was exactly 1920*1080*3/2 = 3110400 bytes,
        // cropped from the 3133440 bytes of a 1088-line picture.
        waitFor(() -> frames.contains("1920x1080 11"));
        assertEquals("1920x1080", sizes.get(sizes.size() - 1));
        assertEquals(1920, decoder.width);
    }

    /** Signed in to DJI, an aircraft plugged in becomes the recorder screen's source: its live view reaches the decoder. */
    @Test
    public void signedInAircraftBecomesTheRecorderSource() throws Exception {
        UserAccountManager.getInstance().signIn(true);
        RecorderActivity host = RecorderHost.create(); // its decoder reads the DJI account
        try {
            DJISDKManager.getInstance().connectProduct(new Aircraft(Model.PHANTOM_4, false));
            // Idling the main looper delivers the connection broadcast, so the screen shows the
            // connected-product message asserted next.
            shadowOf(Looper.getMainLooper()).idle();
            TextView message = ReflectionHelpers.getField(host.getMessageView(), "messageView");
            assertEquals(String.format(host.getString(R.string.str_connected_osmo_platform),
                    DjiStatusManager.getInstance().getProductModelName()), message.getText().toString());
            decoder.resume(); // as the started screen does on the decoder's messages
            waitFor(() -> decoder.width == 1920 && decoder.height == 1080);
        } finally {
            DJISDKManager.getInstance().connectProduct(null);
            shadowOf(Looper.getMainLooper()).idle();
            UserAccountManager.getInstance().signIn(false);
            RecorderHost.release(host);
        }
    }
}
