/*
 * Routes every camera request to one of two singleton back ends, Camera2Controller or
 * CameraController, chosen once per openDriver() by whether the device's hardware level passes the
 * Camera2 check. Until openDriver() runs, camera2 is false, so every call goes to
 * CameraController. The facade keeps its own copy of the exposure step, so drag gestures can move
 * it one step at a time. A ratio-mode flag freezes those drags while a remote holds the exposure.
 * Zoom and exposure requests are clamped here before they reach either back end.
 */
package com.gardario.android.foxshow.camera;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import java.util.List;

/**
 * The camera the screens talk to: Camera2 through Camera2Controller where the device's hardware
 * level allows, else Camera1 through CameraController.
 */
public final class CameraFacade {

	private static CameraFacade instance;

	/**
	 * Picks the back end for every later call; only openDriver() changes it.
	 */
	private boolean camera2;
	private int cameraId;
	/**
	 * Last exposure step applied through applyExposure(); adjustExposureBy() steps from this
	 * value, not from what the camera reports.
	 */
	private int exposure;
	// Set while a remote control holds the exposure; touch drags leave it alone until reset().
	private boolean exposureRatioMode;
	/**
	 * Posts zoom requests to the main thread, whatever thread postZoomMessage() is called from.
	 */
	private final Handler zoomHandler = new Handler(Looper.getMainLooper());

	public static CameraFacade getInstance() {
		if (instance == null) {
			instance = new CameraFacade();
		}
		return instance;
	}

	private CameraFacade() {
	}

	public void openDriver(Context context, Handler handler, int cameraId, int width, int height, int fps, int what, GLSurfaceView view) {
		this.cameraId = cameraId;
		// Drag steps after opening count from 0, whatever step the previous camera had.
		exposure = 0;
		String id = String.valueOf(cameraId);
		// The choice is made per camera id, so switching cameras may switch back ends too; the
		// Camera2 path is configured before it is opened.
		camera2 = Camera2Controller.getInstance().isHardwareLevelSupported(context, id);
		if (camera2) {
			Camera2Controller.getInstance().configure(view, handler, new Size(width, height), what, fps);
			Camera2Controller.getInstance().openCamera(context, id);
		} else {
			CameraController.getInstance().openCamera(context, cameraId, width, height, fps, handler, what, view);
		}
	}

	public void closeCamera() {
		if (camera2) {
			Camera2Controller.getInstance().closeCamera();
		} else {
			CameraController.getInstance().closeCamera();
		}
	}

	public boolean isCamera2() {
		return camera2;
	}

	public boolean isOpened() {
		return camera2 ? Camera2Controller.getInstance().isCameraOpen() : CameraController.getInstance().isCameraOpen();
	}

	public int getCameraId() {
		return cameraId;
	}

	public Size getPreviewSize() {
		return camera2 ? Camera2Controller.getInstance().getPreviewSize() : CameraController.getInstance().getPreviewSize();
	}

	public int getPreviewFormat() {
		return camera2 ? Camera2Controller.getInstance().getPreviewFormat() : CameraController.getInstance().getPreviewFormat();
	}

	public boolean hasPreviewSize(int width, int height) {
		return camera2 ? Camera2Controller.getInstance().isPreviewSizeSupported(width, height)
				: CameraController.getInstance().isPreviewSizeSupported(width, height);
	}

	/**
	 * Gives a preview buffer back to Camera1; Camera2 copies frames into its own pool.
	 */
	public void addCallbackBuffer(byte[] buffer) {
		if (!camera2) {
			CameraController.getInstance().addCallbackBuffer(buffer);
		}
	}

	public float getMinZoom() {
		return 1.0f;
	}

	public float getMaxZoom() {
		return camera2 ? Camera2Controller.getInstance().getMaxZoom() : CameraController.getInstance().getMaxZoom();
	}

	/**
	 * Returns what the camera reports for the zoom applied (0 when none was).
	 */
	public float setZoom(float maxZoom, float minZoom, float currentZoom) {
		// Clamps before dispatch: with max 4, min 1 and currentZoom 5 the camera gets 4, and with
		// 0.5 it gets 1; only the Camera2 path also receives the bounds.
		float zoom = Math.max(minZoom, Math.min(maxZoom, currentZoom));
		if (camera2) {
			return Camera2Controller.getInstance().setZoom(maxZoom, minZoom, zoom);
		}
		return CameraController.getInstance().setZoom(zoom);
	}

	public void postZoomMessage(final float zoom) {
		zoomHandler.post(new Runnable() {
			@Override
			public void run() {
				// The bounds are read when the runnable runs, on the main thread, against
				// whichever back end is active then.
				setZoom(getMaxZoom(), getMinZoom(), zoom);
			}
		});
	}

	public int getMaxExposure() {
		return camera2 ? Camera2Controller.getInstance().getMaxExposureCompensation()
				: CameraController.getInstance().getMaxExposureCompensation();
	}

	public int getMinExposure() {
		return camera2 ? Camera2Controller.getInstance().getMinExposureCompensation()
				: CameraController.getInstance().getMinExposureCompensation();
	}

	public void setExposureRatioMode(boolean ratioMode) {
		exposureRatioMode = ratioMode;
	}

	public void setExposureCompensation(float value) {
		// Math.round rounds halves up: 2.5 becomes step 3 and -2.5 becomes step -2.
		applyExposure(Math.round(value));
	}

	/**
	 * Sets the exposure compensation step, kept within the camera's limits.
	 */
	public void applyExposure(int value) {
		// With limits -12 and 12, a value of 15 is stored and applied as 12; the stored value is
		// what the next drag steps from.
		exposure = Math.max(getMinExposure(), Math.min(getMaxExposure(), value));
		if (camera2) {
			Camera2Controller.getInstance().setExposureCompensation(exposure);
		} else {
			CameraController.getInstance().setExposureCompensation(exposure);
		}
	}

	/**
	 * One step brighter for an upward drag (positive distance), one darker for a downward one.
	 */
	public void adjustExposureBy(float distanceY) {
		// Ratio mode blocks only drags; applyExposure() and setExposureCompensation() still change
		// the exposure.
		if (exposureRatioMode) {
			return;
		}
		// Only the sign of distanceY counts: 40 and 2 both move one step, and 0 counts as
		// downward; at a limit the clamp in applyExposure() keeps the step where it is.
		applyExposure(exposure + (distanceY > 0 ? 1 : -1));
	}

	public List<?> getWhiteBalanceModes() {
		return camera2 ? Camera2Controller.getInstance().getSupportedWbModes() : CameraController.getInstance().getSupportedWbModes();
	}

	/**
	 * Applies one entry of getWhiteBalanceModes().
	 */
	public void applySetting(Object preset) {
		// The entry's type picks the back end: Integer goes to Camera2Controller, String to
		// CameraController, and any other type is ignored.
		if (preset instanceof Integer) {
			Camera2Controller.getInstance().setWhiteBalanceMode((Integer) preset);
		} else if (preset instanceof String) {
			CameraController.getInstance().setWhiteBalanceMode((String) preset);
		}
	}

	public boolean hasFlash() {
		return camera2 ? Camera2Controller.getInstance().hasFlash() : CameraController.getInstance().hasFlash();
	}

	public void setFlashMode(int flashMode) {
		if (camera2) {
			Camera2Controller.getInstance().setFlashMode(flashMode);
		} else {
			CameraController.getInstance().setFlashMode(flashMode);
		}
	}

	public boolean submitFocusArea(Rect focusArea) {
		return camera2 ? Camera2Controller.getInstance().submitFocusArea(focusArea)
				: CameraController.getInstance().submitFocusArea(focusArea);
	}

	public void reset() {
		// Clears only the ratio mode; the stored exposure step, the zoom and the other settings
		// stay as they are.
		exposureRatioMode = false;
	}

	public void resetSettings() {
		reset();
	}
}
