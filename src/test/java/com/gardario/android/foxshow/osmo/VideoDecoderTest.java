package com.gardario.android.foxshow.osmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.tvutalkshow.R;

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

import dji.common.product.Model;
import dji.sdk.base.BaseProduct;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;

/** The DJI video job (J12): a connected product's stream through the engine's parser and the decoder to the frame listener. */
@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final VideoDecoder decoder = VideoDecoder.getInstance2();

    @Before
    public void setUp() {
        // Robolectric decodes no H.264: each "decoded" picture is filled with the number of IDR slices in its packet
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(64 * 1024, 1920 * 1088 * 3 / 2, (in, out) -> {
            byte slices = 0;
            for (int i = in.position(); i + 3 < in.limit(); i++) {
                if (in.get(i) == 0 && in.get(i + 1) == 0 && in.get(i + 2) == 1 && (in.get(i + 3) & 0x1f) == 5) slices++;
            }
            while (out.hasRemaining()) out.put(slices);
        }));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.str_key_enable_dji_pref), true).commit();
        DjiStatusManager.getInstance().registerSdk();
    }

    @After
    public void tearDown() {
        DJISDKManager.getInstance().connectProduct(null);
        decoder.release();
        decoder.setFrameListener(null);
        decoder.setSizeListener(null);
        decoder.width = 0;
        decoder.height = 0;
        ShadowMediaCodec.clearCodecs();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectedProductsFramesReachTheFrameListener() throws Exception {
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        decoder.init(null);
        decoder.setFrameListener((yuv, pts, w, h) -> frames.add(yuv.length == w * h * 3 / 2 ? new byte[]{yuv[0], yuv[yuv.length - 1]} : new byte[0]));
        DJISDKManager.getInstance().connectProduct(new Aircraft(Model.PHANTOM_4, false));
        decoder.resume();
        waitFor(() -> frames.size() >= 5);
        assertEquals(1280, decoder.width);
        assertEquals(720, decoder.height);
        // every packet the codec got was one whole key picture, cut from the stream at its start codes
        for (byte[] frame : frames) {
            assertEquals(2, frame.length);
            assertEquals(1, frame[0]);
            assertEquals(1, frame[1]);
        }

        // unplugged, it sends no more: the decoder runs dry
        DJISDKManager.getInstance().connectProduct(null);
        Thread.sleep(300);
        int count = frames.size();
        Thread.sleep(300);
        assertEquals(count, frames.size());
    }

    /** The recorder screen hears of a handheld plugged in, switches to it in HD live view and feeds its pictures to the encoder. */
    @Test
    public void recorderSwitchesToAConnectedHandheld() throws Exception {
        RecorderActivity recorder = RecorderHost.create();
        EventBusHolder.getInstance().registerEventBus(recorder); // as its onStart does
        try {
            long before = PlaybackState.receivedFrames;
            DJISDKManager.getInstance().connectProduct(new BaseProduct(Model.OSMO) { });
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(TvuUtils.useCameraSource);
            assertTrue(DJISDKManager.getInstance().getProduct().getCamera().isHDLiveViewEnabled());
            waitFor(() -> PlaybackState.receivedFrames >= before + 3);
            assertEquals(1920, decoder.width);
            assertEquals(app.getString(R.string.fourth_resolution), PreferenceManager.getDefaultSharedPreferences(app)
                    .getString(app.getString(R.string.str_key_resolution_pref), null));
        } finally {
            EventBusHolder.getInstance().unregisterEventBus(recorder);
            RecorderHost.release(recorder);
            TvuUtils.useCameraSource = true;
        }
    }
}
