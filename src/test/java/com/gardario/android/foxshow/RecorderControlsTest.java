package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.camera.CameraController;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.rvf.RvfVideoHelper;
import com.gardario.android.foxshow.rvf.RvfVideoHelperTest;
import com.gardario.android.foxshow.rvf.VideoDecoder;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.tvutalkshow.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The recorder screen's dock, its controls during a return feed, the R button and a USB camera as source. */
@RunWith(RobolectricTestRunner.class)
public class RecorderControlsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private RecorderActivity screen;
    private StandInServer server;
    private UsbDevice device;

    /** The screen as the program opens it, past the nickname prompt. */
    private RecorderActivity open() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_nick_name", "Ann").commit();
        TVUEngine.getInstance().setTVUPath(folder.getRoot().getPath()); // as the start does
        screen = RecorderHost.open();
        await(() -> ReflectionHelpers.getField(screen, "recorderEngine") != null); // the capture starts on its thread
        return screen;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @After
    public void tearDown() {
        if (device != null) {
            // unplugged, the screen goes back to its camera (its restart ends before the release's stop)
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            idle(100);
            UvcCameraManager.getInstance().unregisterUsbListener();
        }
        if (server != null) {
            SessionManager.logout();
            RvfVideoHelperTest.stopReceiver(server);
        }
        if (screen != null) {
            RecorderHost.release(screen);
        }
    }

    /** A quick vertical drag over the preview, left of the right panel. */
    private void swipe(float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = screen.getWindow().getDecorView().getWidth() * 0.4f;
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, toY, 0));
        idle(400);
    }

    @Test
    public void swipeUpShowsTheDockAndSwipeDownHidesIt() throws Exception {
        open();
        View bottomMenu = screen.findViewById(R.id.main_bottom_control_menu);
        View rightPanel = screen.findViewById(R.id.main_right_control_panel);

        swipe(600, 200);
        assertEquals(View.VISIBLE, bottomMenu.getVisibility());
        assertEquals(View.VISIBLE, rightPanel.getVisibility());

        swipe(200, 600);
        assertEquals(View.GONE, bottomMenu.getVisibility());
        assertEquals(View.INVISIBLE, rightPanel.getVisibility());
    }

    @Test
    public void oldScreenTakesADownwardFlingBeforeItsCaptureStarts() {
        RecorderHost.build(); // the phone
        TvuUtils.useNewRecorder = false; // the old theme
        OldRecorderActivity old = Robolectric.buildActivity(OldRecorderActivity.class).create().get();
        try {
            long t = SystemClock.uptimeMillis(); // no microphone yet: it comes with the capture
            assertTrue(old.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0),
                    MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 600, 0), 0, 2000));
        } finally {
            RecorderHost.release(old);
        }
    }

    @Test
    public void phoneBatteryIsShownInThePhoneBatteryView() throws Exception {
        open();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        idle(100);
        assertEquals("90%", ((TextView) screen.findViewById(R.id.tv_battery)).getText().toString());
    }

    /** Runs the main looper until the condition holds (answers come on OkHttp's threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps VFB and the popup's start/stop, with the signed-in account's TVUME chosen as receiver. */
    private void tapFeedStartStop() {
        screen.findViewById(R.id.text_vfb).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.vfb_item_receiver).performClick();
        RadioGroup receivers = popup.findViewById(R.id.group_receiver_list);
        if (!TvuUtils.rvfStarted) {
            assertEquals("TVUME", ((RadioButton) receivers.getChildAt(0)).getText());
            receivers.check(receivers.getChildAt(0).getId());
        }
        popup.findViewById(R.id.vfb_start_or_stop).performClick();
    }

    private boolean controlsEnabled(boolean enabled) {
        for (int id : new int[] {R.id.imgUpload, R.id.img_scan, R.id.imgSetting, R.id.buttonAccount}) {
            if (screen.findViewById(id).isEnabled() != enabled) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void returnFeedStopGivesBackTheControlsARecordingLocked() throws Exception {
        server = RvfVideoHelperTest.startReceiver();
        SessionManager.setSession("5e55");
        SessionManager.setUserId("ann");
        open();

        tapFeedStartStop();
        await(() -> ReflectionHelpers.getField(screen, "previewTextureView") != null);
        assertTrue(TvuUtils.rvfStarted);
        assertEquals(1, server.feedbacks.size());
        // its pictures (the stand-in's echo of the camera's) are decoded on the shown view's surface, which locks the
        // controls, and it runs past its check at 5 s
        Camera camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
        Size size = CameraController.getInstance().getPreviewSize();
        byte[] frame = new byte[size.getWidth() * size.getHeight() * 3 / 2];
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; ) {
            shadowOf(camera).invokePreviewCallback(frame);
            idle(33);
            Thread.sleep(20);
        }
        RvfVideoHelper feed = ReflectionHelpers.getField(screen, "rvfVideoHelper");
        assertTrue(((VideoDecoder) ReflectionHelpers.getField(feed, "decoder")).hasFirstFrame());
        assertTrue(controlsEnabled(false));
        assertTrue(TvuUtils.rvfStarted);
        // a recording during the feed leaves the controls locked to the feed's end
        screen.findViewById(R.id.buttonRecord).performClick();
        screen.findViewById(R.id.buttonRecord).performClick();
        assertTrue(controlsEnabled(false));

        tapFeedStartStop();
        await(() -> ReflectionHelpers.getField(screen, "previewTextureView") == null);
        assertFalse(TvuUtils.rvfStarted);
        await(server.feedbacks::isEmpty); // its stop reaches the receiver (1 s later)
        assertTrue(controlsEnabled(true));
    }

    /** Live, the return feed started from VFB with its sound on: the feed's sound reaches its AudioTrack. */
    @Test
    public void returnFeedSoundOnReachesItsAudioTrack() throws Exception {
        server = RvfVideoHelperTest.startReceiver();
        SessionManager.setSession("5e55");
        SessionManager.setUserId("ann");
        TVUEngine.getInstance().initialize(app); // as AppStart does
        open();
        AtomicBoolean played = new AtomicBoolean(); // the feed's sound: the microphone's 48 kHz stereo, echoed
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) ->
                played.compareAndSet(false, track.getSampleRate() == 48000 && track.getChannelCount() == 2);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            SelectRView.setCurrentR("TVUME");
            screen.findViewById(R.id.buttonStartR).performClick();
            await(() -> TvuUtils.liveState == 1);
            tapFeedStartStop();
            await(() -> ReflectionHelpers.getField(screen, "previewTextureView") != null);
            screen.findViewById(R.id.image_vfb_sound).performClick();
            Camera camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
            byte[] frame = new byte[CameraController.getInstance().getPreviewSize().getWidth()
                    * CameraController.getInstance().getPreviewSize().getHeight() * 3 / 2];
            await(() -> {
                shadowOf(camera).invokePreviewCallback(frame); // the camera's pictures: the feed's sound waits for one
                return played.get();
            });
            tapFeedStartStop();
            await(() -> server.feedbacks.isEmpty()); // its stop reaches the receiver
            screen.findViewById(R.id.buttonStartR).performClick();
            await(() -> TvuUtils.liveState == 0);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void recordingFromAnAttachedUsbCameraGetsItsPictures() throws Exception {
        // a video-class webcam the user has allowed, plugged in with the USB camera setting on
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825, 239, 2, 1, "cam", "webcam", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, true).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.str_key_enable_uvc_pref), true).commit();
        open();
        File dir = folder.getRoot();
        await(() -> UvcCameraManager.getInstance().getFrameListener() != null); // the screen took it as source

        screen.findViewById(R.id.buttonRecord).performClick();
        int size = 1280 * 720 * 3 / 2; // one picture of the 720p setting, NV12 through the pass-through encoder
        File[] files = {};
        for (int i = 0; i < 250 && (files.length == 0 || files[0].length() < size); i++) {
            idle(20);
            Thread.sleep(20);
            files = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        }
        screen.findViewById(R.id.buttonRecord).performClick();
        byte[] written = Files.readAllBytes(files[0].toPath());
        // the MP4 holds the camera's pictures as the encoder gave them: luma steps by one along a row and repeats
        // down, then U 90, V 240
        int last = new String(written, StandardCharsets.ISO_8859_1).lastIndexOf("Z\u00f0".repeat(1280 * 720 / 4))
                - 1280 * 720;
        assertTrue(last >= 0);
        assertEquals(1, (byte) (written[last + 1] - written[last]));
        assertEquals(written[last], written[last + 1280]);
        assertEquals(90, written[last + 1280 * 720] & 0xff);
        assertEquals(240, written[last + 1280 * 720 + 1] & 0xff);
    }

    @Test
    @Config(qualifiers = "land")
    public void rButtonInLandscapeOpensTheReceiverList() throws Exception {
        open();
        screen.findViewById(R.id.buttonSelectR).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        assertSame(RecorderActivity.selectRView, popup.getContentView());
    }
}
