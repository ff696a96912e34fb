/*
 * Opens the camera through the CameraFacade singleton, as the recorder screens do. The tests check
 * which driver the facade picks, that Camera1 preview frames reach the handler, and that zoom,
 * exposure, flash and focus stay inside what the camera parameters allow. Camera2 devices are
 * registered through Robolectric's camera manager only in the hardware-level test, so the other
 * tests find no Camera2 and get Camera1. The facade and controllers are singletons, so tearDown
 * closes the camera after each test.
 */
package com.gardario.android.foxshow.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera as the recorder screens open it: CameraFacade.openDriver picks Camera2 only where the
 * hardware level allows, else Camera1, whose preview buffers reach the frame handler.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFacadeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final CameraFacade facade = CameraFacade.getInstance();
    private final List<Message> frames = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is stored for
            // the later checks.
            frames.add(Message.obtain(msg));
        }
    };

    @After
    public void tearDown() {
        facade.closeCamera();
    }

    private Camera openCamera1() {
        // The 27 passed here is what the test later expects as each frame's message code, and the
        // frame buffer below is sized for 640 by 480.
        facade.openDriver(context, handler, 0, 640, 480, 30, 27, null);
        // The Camera1 object is read from CameraController's private camera field.
        return ReflectionHelpers.getField(CameraController.getInstance(), "camera");
    }

    @Test
    public void withoutCamera2TheFacadeOpensCamera1AndPostsPreviewBuffers() {
        Camera camera = openCamera1();

        assertFalse(facade.isCamera2());
        assertTrue(facade.isOpened());
        // 640 * 480 * 3 / 2 = 460800 bytes, twelve bits per pixel as in a YUV 4:2:0 preview frame.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(camera).invokePreviewCallback(frame);
        // The frame is posted to the handler, so the main looper must run before frames is
        // checked.
        ShadowLooper.idleMainLooper();

        assertEquals(1, frames.size());
        assertEquals(27, frames.get(0).what);
        assertArrayEquals(frame, (byte[]) frames.get(0).obj);
    }

    private void addCamera2(int level) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = org.robolectric.shadow.api.Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        org.robolectric.shadows.ShadowCameraManager manager =
                org.robolectric.shadow.api.Shadow.extract(context.getSystemService(CameraManager.class));
        // The camera id is the hardware level itself, so each id names the level it was given.
        manager.addCamera(String.valueOf(level), characteristics);
    }

    @Test
    public void camera2OnlyFromFullHardwareLevel() {
        Camera2Controller controller = Camera2Controller.getInstance();
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3);

        // Android numbers LIMITED 0, FULL 1, LEGACY 2 and LEVEL_3 3. FULL and LEVEL_3 pass, LEGACY
        // and LIMITED don't, and id "7" was never registered.
        assertTrue(controller.isHardwareLevelSupported(context, "1"));
        assertTrue(controller.isHardwareLevelSupported(context, "3"));
        assertFalse(controller.isHardwareLevelSupported(context, "2"));
        assertFalse(controller.isHardwareLevelSupported(context, "0"));
        assertFalse(controller.isHardwareLevelSupported(context, "7"));
    }

    @Test
    public void zoomAndExposureStayWithinTheCameraLimits() {
        // The test edits this Parameters object and expects the facade to read the same values.
        Camera.Parameters parameters = openCamera1().getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "2");
        parameters.set("zoom-ratios", "100,150,200");

        // Ratios are in hundredths, so the top entry 200 gives a maximum of 2.0.
        assertEquals(2.0f, facade.getMaxZoom(), 0f);
        assertEquals(2.0f, facade.setZoom(facade.getMaxZoom(), facade.getMinZoom(), 5f), 0f);
        // A request of 5 is held at the maximum 2.0. A request of 1.4 lands on the 1.5 ratio,
        // whose index 1 is written as the zoom.
        assertEquals(1.5f, facade.setZoom(facade.getMaxZoom(), facade.getMinZoom(), 1.4f), 0f);
        assertEquals(1, parameters.getZoom());

        facade.applyExposure(100);
        assertEquals(parameters.getMaxExposureCompensation(), parameters.getExposureCompensation());
        // A step of -5 lowers the compensation by one from the maximum set above.
        facade.adjustExposureBy(-5f);
        assertEquals(parameters.getMaxExposureCompensation() - 1, parameters.getExposureCompensation());
        facade.applyExposure(-100);
        // Far out-of-range values in either direction clamp to the camera's limits.
        assertEquals(parameters.getMinExposureCompensation(), parameters.getExposureCompensation());
    }

    @Test
    public void flashAndFocusOnlyWhereTheCameraOffersThem() {
        Camera camera = openCamera1();
        Camera.Parameters parameters = camera.getParameters();
        android.graphics.Rect area = new android.graphics.Rect(-100, -100, 100, 100);
        // With only OFF offered and no focus areas, mode 2 must not switch on the torch, and a
        // focus area is refused.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(parameters).setMaxNumFocusAreas(0);

        facade.setFlashMode(2);
        assertFalse(facade.hasFlash());
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()));
        assertFalse(facade.submitFocusArea(area));

        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        shadowOf(parameters).setMaxNumFocusAreas(1);
        facade.setFlashMode(2);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertTrue(facade.submitFocusArea(area));
        // The rect is handed through unchanged as the first focus area, and autofocus is then
        // requested.
        assertEquals(area, parameters.getFocusAreas().get(0).rect);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }
}
