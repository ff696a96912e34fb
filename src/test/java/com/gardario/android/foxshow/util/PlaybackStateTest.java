/*
 * Wires a PlaybackState hub to the shadow camera and a capturing recorder, then checks the frames
 * that reach the encoder and the renderer. The camera's preview callback posts each buffer to
 * frameHandler, which hands it to dispatchFrame on the main looper; local-file frames enter
 * through onFrame. The recorder override copies every frame it gets into the encoded queue, tagged
 * with its PipMode type, and nextEncoded picks the first frame of a wanted type. The camera, the
 * renderer and several TvuUtils and RecorderActivity flags are shared statics, so tearDown resets
 * them and closes the camera.
 */
package com.gardario.android.foxshow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.camera.CameraController;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.pipmode.PipMode;
import com.gardario.android.foxshow.recorder.BaseVideoRecorder;
import com.gardario.android.foxshow.recorder.VideoRecorder;
import com.gardario.android.foxshow.render.FrameRenderManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The frame hub as the recorder screen joins it: camera buffers posted to the frame handler go
 * through PlaybackState and FramePreProcessor to the encoder, and with picture-in-picture the
 * camera picture is drawn as a window into the local file's frames, which also go to the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackStateTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Blocking, so tests can wait for an encoded frame with a timeout.
     */
    private final LinkedBlockingQueue<RawFrame> encoded = new LinkedBlockingQueue<>();
    private PlaybackState hub;
    private Camera camera;
    private int width, height;

    @Before
    public void setUp() {
        hub = new PlaybackState(context, 1280, 720, null);
        Handler frameHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message's obj is one preview buffer from the camera, in the NV21 layout
                // cameraFrame builds.
                hub.dispatchFrame((byte[]) msg.obj);
            }
        };
        CameraFacade.getInstance().openDriver(context, frameHandler, 0, 320, 240, 30, 27, null);
        // The controller's private camera field gives the android.hardware.Camera whose shadow can
        // fire preview callbacks.
        camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
        // Frame sizes are read back from the facade after opening, since the preview size it
        // settles on is what the camera buffers use.
        Size size = CameraFacade.getInstance().getPreviewSize();
        width = size.getWidth();
        height = size.getHeight();
        VideoRecorder.RecorderConfig config = new VideoRecorder.RecorderConfig();
        config.frameRate = 30;
        hub.setRecorder(new BaseVideoRecorder(config) {
            @Override
            public int getBitrate() {
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            }

            @Override
            public void setOutputListener(RawFrame frame) {
                // Copies the bytes before queuing, so each queued frame keeps its content even if
                // the hub reuses the buffer for the next frame.
                RawFrame copy = new RawFrame();
                copy.inUseBuff = frame.inUseBuff.clone();
                copy.type = frame.type;
                copy.colorFormat = frame.colorFormat;
                encoded.offer(copy);
            }
        });
        hub.attachPreview(null, width, height, width, height, false);
    }

    @After
    public void tearDown() {
        // Puts back the shared flags the tests change; the hub is then stopped and released and
        // the camera singleton closed, so the next openDriver starts fresh.
        RecorderActivity.cameraOn = true;
        TvuUtils.useNewRecorder = false;
        TvuUtils.useCameraSource = true;
        hub.stop();
        hub.release();
        CameraFacade.getInstance().closeCamera();
    }

    private byte[] cameraFrame() {
        // NV21 is a full luma plane followed by interleaved V,U pairs at quarter resolution; at
        // 320 by 240 that is 76800 luma bytes plus 38400 chroma bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 100);
        for (int i = width * height; i < nv21.length; i += 2) {
            // V is 10 and U is 20 in every pair, so a swap into NV12's U,V order is visible.
            nv21[i] = 10;
            nv21[i + 1] = 20;
        }
        // Firing the shadow camera's preview callback posts the buffer to frameHandler, and idling
        // the main looper lets dispatchFrame run.
        shadowOf(camera).invokePreviewCallback(nv21);
        ShadowLooper.idleMainLooper();
        return nv21;
    }

    private RawFrame nextEncoded(int type) throws InterruptedException {
        // Up to 50 polls of 100 ms, about five seconds; frames of other types are dropped while
        // searching, and null means none came.
        for (int i = 0; i < 50; i++) {
            RawFrame frame = encoded.poll(100, TimeUnit.MILLISECONDS);
            if (frame != null && frame.type == type) {
                return frame;
            }
        }
        return null;
    }

    @Test
    public void cameraBuffersReachTheEncoderAsNv12() throws Exception {
        cameraFrame();

        RawFrame frame = nextEncoded(PipMode.MAIN);
        assertNotNull(frame);
        // Format 3 is what YuvConverter sets after converting to NV12.
        assertEquals(3, frame.colorFormat);
        assertEquals(100, frame.inUseBuff[0]);
        // The first chroma pair now reads 20 then 10, U before V, which is the NV12 order.
        assertEquals(20, frame.inUseBuff[width * height]);
        assertEquals(10, frame.inUseBuff[width * height + 1]);
    }

    @Test
    public void pictureInPictureDrawsTheCameraAsAWindowIntoTheLocalFile() throws Exception {
        hub.setPipEnabled(true);
        // An all-zero local frame, so any 100 in the output came from the camera window.
        byte[] local = new byte[width * height * 3 / 2];
        hub.onFrame(local, width, height, 0, 1);
        cameraFrame();
        // This second local frame, sent after the camera buffer, is the one expected to carry the
        // window.
        hub.onFrame(local, width, height, 0, 1);

        // Discards the frame made from the first local frame, sent before any camera picture
        // existed.
        nextEncoded(PipMode.EXTERNAL);
        RawFrame frame = nextEncoded(PipMode.EXTERNAL);
        assertNotNull(frame);
        // The window's top-left corner is at 60% of the width and 5% of the height, each rounded
        // down to an even number; at 320 by 240 that is column 192, row 12.
        int left = (int) (0.6f * width) & ~1, top = (int) (0.05f * height) & ~1;
        assertEquals(0, frame.inUseBuff[0]);
        assertEquals(100, frame.inUseBuff[top * width + left]);
        // The pixel just left of the corner is still the local file's zero, so the window starts
        // exactly at that column.
        assertEquals(0, frame.inUseBuff[top * width + left - 1]);
    }

    @Test
    public void withTheCameraOffTheBackgroundImageIsEncoded() throws Exception {
        // With the camera flagged off, the hub encodes its background image without any camera
        // buffer being sent.
        RecorderActivity.cameraOn = false;

        RawFrame frame = nextEncoded(PipMode.BACKGROUND);
        assertNotNull(frame);
        // The background frame has the preview's size in a 4:2:0 layout, and the index checked
        // next, width*height/2 + width/2, is the luma pixel at row height/2, column width/2, the
        // centre.
        assertEquals(width * height * 3 / 2, frame.inUseBuff.length);
        // The grey (0x20) placeholder in BT.601 limited range.
        assertEquals(44, frame.inUseBuff[width * height / 2 + width / 2]);
    }

    @Test
    public void localFileFramesReachTheRenderer() throws Exception {
        // The test runs with the new recorder on and the camera source off, the setting under
        // which local-file frames are expected at the renderer.
        TvuUtils.useNewRecorder = true;
        TvuUtils.useCameraSource = false;
        FrameRenderManager render = FrameRenderManager.getInstance();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // 0x20000 is OpenGL ES 2.0 in reqGlEsVersion's encoding, with the major version in the
        // upper 16 bits; the shadow activity manager reports it as the device's support.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles2);
        render.attachView(new GLSurfaceView(context));
        render.onResume();
        byte[] local = new byte[width * height * 3 / 2];
        Arrays.fill(local, 0, width * height, (byte) 77);
        hub.onFrame(local, width, height, 0, 1);
        Object renderer = ReflectionHelpers.getField(render, "renderer");
        ByteBuffer y = null;
        // The renderer fills its private yBuffer asynchronously, so the field is polled up to 100
        // times at 20 ms, about two seconds, until it is set.
        for (int i = 0; i < 100 && y == null; i++) {
            Thread.sleep(20);
            y = ReflectionHelpers.getField(renderer, "yBuffer");
        }
        render.onPause();

        assertNotNull(y);
        assertEquals(77, y.get(0));
    }
}
