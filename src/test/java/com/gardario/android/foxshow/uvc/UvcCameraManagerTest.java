/*
 * Simulates plugging a USB video-class camera into Robolectric's UsbManager with permission
 * already granted, then drives the singleton UvcCameraManager through init, listener, preview size
 * and startPreview, in that order, before each test. Frames arrive on the manager's own thread, so
 * the listener reduces each one to a small int summary and queues it, and the tests poll that
 * queue with a timeout. After each test the device is detached through a broadcast and the USB
 * listener is unregistered. Both steps are needed because the manager instance is shared by every
 * test in the process.
 */
package com.gardario.android.foxshow.uvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A UVC webcam plugged in: USBMonitor connects it, the manager opens it and its frames reach the listener as I420. */
@RunWith(RobolectricTestRunner.class)
public class UvcCameraManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns one shared manager, so connection state and the listener carry over
     * between tests unless unplugCamera clears them.
     */
    private final UvcCameraManager manager = UvcCameraManager.getInstance();
    /**
     * Holds summaries rather than frame buffers. The queue is unbounded, so offer from the camera
     * thread never drops a frame.
     */
    private final BlockingQueue<int[]> frames = new LinkedBlockingQueue<>();
    private UsbDevice device;

    @Before
    public void plugInCamera() {
        // a video-class device (239/2) as device_filter lists it, the user has allowed it
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x046d, 0x0825, 239, 2, 1, "cam", "webcam", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, true).build(new IUsbSerialReader.Default());
        // The true argument records permission for the device, so the manager can open it without
        // asking the user.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        manager.init(context, 0, 0);
        // the listener must copy: the buffer goes back to the pool when it returns
        manager.setFrameListener((data, ts, w, h) -> frames.offer(summary(data, w, h)));
        // The size is set before startPreview, and the first test expects exactly 1280x720 in
        // every frame.
        manager.setPreviewSize(1280, 720);
        manager.startPreview();
    }

    @After
    public void unplugCamera() {
        // The detach test has already unplugged the device, so the broadcast is sent only while a
        // device is still connected.
        if (manager.isConnected()) {
            unplug();
        }
        // Runs whether or not the test unplugged, so every test ends with the manager's USB
        // listener removed.
        manager.unregisterUsbListener();
    }

    private void unplug() {
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // The broadcast is only queued on the main looper; idling it runs the manager's receiver
        // now, so isConnected reflects the detach as soon as unplug returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** w, h, whether luma steps by one along x and repeats down, then the first U and V and whether each plane is flat. */
    private static int[] summary(byte[] data, int w, int h) {
        // c is the size of one quarter-size chroma plane. For 1280x720, ySize is 921600 and c is
        // 230400, so U covers [921600, 1152000) and V covers [1152000, 1382400).
        int ySize = w * h, c = ySize / 4;
        boolean ramp = true, uFlat = true, vFlat = true;
        // The comparison uses byte arithmetic, so a ramp that wraps past 255 still matches.
        // Because of i % w, every row is expected to start again at data[0]; for example, pixel x
        // = 3 on any row must equal data[0] + 3.
        for (int i = 0; i < ySize; i++) ramp &= data[i] == (byte) (data[0] + i % w);
        for (int i = 0; i < c; i++) {
            uFlat &= data[ySize + i] == data[ySize];
            vFlat &= data[ySize + c + i] == data[ySize + c];
        }
        // The & 0xff masks make the chroma values unsigned, so V 240 reads as 240 and not -16. The
        // layout is [w, h, ramp, U0, uFlat, V0, vFlat].
        return new int[] {w, h, ramp ? 1 : 0, data[ySize] & 0xff, uFlat ? 1 : 0, data[ySize + c] & 0xff, vFlat ? 1 : 0};
    }

    @Test
    public void attachedCameraSendsI420FramesOfThePreviewSize() throws InterruptedException {
        assertTrue(manager.isConnected());
        // poll returns null if no frame arrives within 5 seconds, and the assertNotNull below
        // turns that into a failure.
        int[] frame = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        // the camera's NV21 (V 240, U 90 interleaved) arrives as I420 planes: U plane, then V plane
        assertEquals("[1280, 720, 1, 90, 1, 240, 1]", Arrays.toString(frame));
    }

    @Test
    public void detachStopsFramesAndDropsTheListener() throws InterruptedException {
        // Waits for one frame first, so the silence checked later follows a stream that had been
        // running.
        assertNotNull(frames.poll(5, TimeUnit.SECONDS));
        unplug();
        assertFalse(manager.isConnected());
        // Detaching also clears the listener, not only the connection.
        assertNull(manager.getFrameListener());
        // Drops frames queued before the detach, so only frames delivered in the next 200 ms can
        // fail the test.
        frames.clear();
        assertNull(frames.poll(200, TimeUnit.MILLISECONDS));
    }
}
