/*
 * Drives a Camera1 device through a singleton created on first use. openCamera opens and
 * configures the camera, then queues the preview start onto the GL thread so that the OES texture
 * is made there; each new texture frame asks the GL view to render. Preview frames arrive in five
 * reusable NV21 buffers, and each one is posted to the caller's handler, which must hand it back
 * through addCallbackBuffer, or frame callbacks stop once all five are out. Every setter edits the
 * cached parameters and applies them again; after closeCamera the setters return early, while
 * getters still read the last parameters.
 */
package com.gardario.android.foxshow.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Size;

import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.render.VideoRenderer;
import com.gardario.android.foxshow.util.GlUtil;
import com.gardario.android.foxshow.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Camera1 twin of Camera2Controller: preview on an OES texture for the renderer, NV21 preview
 * buffers posted to the caller's handler as Message(frameMessageWhat, byte[]).
 */
@SuppressWarnings("deprecation")
public final class CameraController {

	private static final String TAG = "CameraController";

	private static CameraController instance;

	/**
	 * Set to -1 when there is no texture; startPreview sets it on the GL thread and closeCamera
	 * resets it.
	 */
	public static int textureId = -1;

	private Camera camera;
	private Camera.Parameters parameters;
	private SurfaceTexture surfaceTexture;
	private GLSurfaceView surfaceView;
	private Handler frameHandler;
	private int frameMessageWhat;
	private Size previewSize;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera currentCamera) {
			// While beauty runs, its output supplies the frames, so the buffer goes straight back.
			if (frameHandler == null || BeautyProcessor.getInstance().isRunning()) {
				currentCamera.addCallbackBuffer(data);
				return;
			}
			// The receiver hands the buffer back through addCallbackBuffer once it is used.
			frameHandler.obtainMessage(frameMessageWhat, data).sendToTarget();
		}
	};

	/**
	 * Created on the first call and kept for the life of the process; reopening reuses the same
	 * object.
	 */
	public static CameraController getInstance() {
		if (instance == null) {
			instance = new CameraController();
		}
		return instance;
	}

	private CameraController() {
	}

	/**
	 * Opens the camera at the nearest supported size; the preview starts on the GL thread, where
	 * its texture is made.
	 */
	public boolean openCamera(Context context, int cameraId, int width, int height, int fps, Handler handler, int what, GLSurfaceView view) {
		try {
			// Camera.open throws RuntimeException when the camera is in use or unavailable; the
			// handler, view and parameters are then left from any earlier open.
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			Logger.error(TAG, "openCamera: " + e.getMessage());
			camera = null;
			return false;
		}
		frameHandler = handler;
		frameMessageWhat = what;
		surfaceView = view;
		parameters = camera.getParameters();
		Camera.Size size = chooseSize(width, height);
		parameters.setPreviewSize(size.width, size.height);
		previewSize = new Size(size.width, size.height);
		parameters.setPreviewFormat(ImageFormat.NV21);
		// Camera1 fps ranges are in thousandths of a frame per second, so 30 becomes 30000.
		int[] fpsRange = chooseFpsRange(fps * 1000);
		// A null range means no supported range reaches the target, and the device's default range
		// stays in place.
		if (fpsRange != null) {
			parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
		}
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		camera.setParameters(parameters);
		// As Camera2Controller does when a camera opens: the settings offer the standard sizes it previews.
		List<Size> previewSizes = new ArrayList<>();
		for (Camera.Size supported : parameters.getSupportedPreviewSizes()) {
			previewSizes.add(new Size(supported.width, supported.height));
		}
		// Offers every supported preview size to the settings panel, not only the size chosen
		// here.
		SettingPanelView.buildResolutionList(context, Camera2Controller.getResolutionMask(previewSizes.toArray(new Size[0])));

		// NV21 uses 12 bits per pixel, so 1280x720 needs 1280*720*12/8 = 1382400 bytes per buffer.
		int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
		for (int i = 0; i < 5; i++) {
			camera.addCallbackBuffer(new byte[bufferSize]);
		}
		camera.setPreviewCallbackWithBuffer(previewCallback);

		// With a view the texture is made on the GL thread, so the preview starts after openCamera
		// has returned true; without a view the preview uses texture name -1.
		if (view != null) {
			view.queueEvent(new Runnable() {
				@Override
				public void run() {
					startPreview(GlUtil.createTexture(true));
				}
			});
		} else {
			startPreview(-1);
		}
		return true;
	}

	private void startPreview(int texture) {
		// Guards against closeCamera having run before the queued start reached the GL thread.
		if (camera == null) {
			return;
		}
		textureId = texture;
		surfaceTexture = new SurfaceTexture(texture);
		surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture st) {
				if (surfaceView != null) {
					// Frame callbacks can arrive on another thread, so the flag and the render
					// request are queued onto the GL thread.
					surfaceView.queueEvent(new Runnable() {
						@Override
						public void run() {
							VideoRenderer.useSurfaceTexture = true;
							surfaceView.requestRender();
						}
					});
				}
			}
		});
		try {
			camera.setPreviewTexture(surfaceTexture);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Logger.error(TAG, "startPreview: " + e.getMessage());
		}
	}

	/**
	 * Returns an exact match at once; otherwise it keeps the size whose pixel count is closest to
	 * the request, starting from the current preview size. For example, asking for 1280x720
	 * (921600) with 1280x960 and 960x540 available picks 1280x960, a difference of 307200 against
	 * 403200.
	 */
	private Camera.Size chooseSize(int width, int height) {
		Camera.Size best = parameters.getPreviewSize();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				if (size.width == width && size.height == height) {
					return size;
				}
				if (Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height)) {
					best = size;
				}
			}
		}
		return best;
	}

	/**
	 * Among the ranges whose maximum reaches fps, this picks the lowest maximum and, on a tie, the
	 * highest minimum; for 30000 with [15000,30000], [30000,30000] and [15000,60000] it picks
	 * [30000,30000].
	 */
	private int[] chooseFpsRange(int fps) {
		List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
		int[] chosen = null;
		if (ranges != null) {
			for (int[] range : ranges) {
				if (range[1] >= fps && (chosen == null || range[1] < chosen[1]
						|| (range[1] == chosen[1] && range[0] > chosen[0]))) {
					chosen = range;
				}
			}
		}
		return chosen;
	}

	public void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping so that no frame is posted during shutdown.
			camera.setPreviewCallbackWithBuffer(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
			// textureId is reset only together with the texture; the cached parameters are kept.
			textureId = -1;
		}
		frameHandler = null;
	}

	public boolean isCameraOpen() {
		return camera != null;
	}

	public void addCallbackBuffer(byte[] buffer) {
		if (camera != null && buffer != null) {
			camera.addCallbackBuffer(buffer);
		}
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	public Size getPreviewSize() {
		return previewSize;
	}

	public int getPreviewFormat() {
		return ImageFormat.NV21;
	}

	/**
	 * After closeCamera this still answers from the parameters of the last opened camera.
	 */
	public boolean isPreviewSizeSupported(int width, int height) {
		if (parameters == null) {
			return false;
		}
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width == width && size.height == height) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Zoom ratios as 1.0 = no zoom; the camera lists them in hundredths.
	 */
	public float getMaxZoom() {
		if (parameters == null || !parameters.isZoomSupported()) {
			return 1.0f;
		}
		// The last entry of the ratio list belongs to the highest zoom index; for example, 400
		// gives 4.0.
		return parameters.getZoomRatios().get(parameters.getMaxZoom()) / 100f;
	}

	/**
	 * Applies the listed zoom step nearest to currentZoom and returns its ratio.
	 */
	public float setZoom(float currentZoom) {
		if (camera == null || !parameters.isZoomSupported()) {
			return 0;
		}
		List<Integer> ratios = parameters.getZoomRatios();
		// The target in hundredths is compared with every listed ratio; for example, 1.5 gives
		// 150, which selects a listed 150 and returns 1.5. The result is 0 when the camera is
		// closed or cannot zoom.
		int target = Math.round(currentZoom * 100);
		int index = 0;
		for (int i = 0; i < ratios.size(); i++) {
			if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(index) - target)) {
				index = i;
			}
		}
		parameters.setZoom(index);
		camera.setParameters(parameters);
		return ratios.get(index) / 100f;
	}

	public int getMaxExposureCompensation() {
		return parameters == null ? 0 : parameters.getMaxExposureCompensation();
	}

	public int getMinExposureCompensation() {
		return parameters == null ? 0 : parameters.getMinExposureCompensation();
	}

	public void setExposureCompensation(int exp) {
		if (camera == null) {
			return;
		}
		parameters.setExposureCompensation(exp);
		camera.setParameters(parameters);
	}

	public List<String> getSupportedWbModes() {
		return parameters == null ? null : parameters.getSupportedWhiteBalance();
	}

	public void setWhiteBalanceMode(String mode) {
		if (camera == null) {
			return;
		}
		parameters.setWhiteBalance(mode);
		camera.setParameters(parameters);
	}

	public boolean hasFlash() {
		List<String> modes = parameters == null ? null : parameters.getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	/**
	 * 2 turns the torch on, anything else turns the flash off.
	 */
	public void setFlashMode(int flashMode) {
		if (camera == null || !hasFlash()) {
			return;
		}
		// Only the torch mode counts as flash here, so hasFlash is false on cameras that list only
		// other flash modes.
		parameters.setFlashMode(flashMode == 2 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}

	/**
	 * focusArea is in the camera's -1000..1000 area coordinates; it is used for focus and metering.
	 */
	public boolean submitFocusArea(Rect focusArea) {
		if (camera == null || parameters.getMaxNumFocusAreas() <= 0) {
			return false;
		}
		// Weight 1000 is the highest a single area can have; the same list serves both focus and
		// metering.
		List<Camera.Area> areas = new ArrayList<>(Collections.singletonList(new Camera.Area(focusArea, 1000)));
		parameters.setFocusAreas(areas);
		if (parameters.getMaxNumMeteringAreas() > 0) {
			parameters.setMeteringAreas(areas);
		}
		// Switches to auto focus so that autoFocus runs one scan on the area; the continuous video
		// focus set at open is not restored here.
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		try {
			camera.setParameters(parameters);
			camera.autoFocus(null);
		} catch (RuntimeException e) {
			Logger.error(TAG, "submitFocusArea: " + e.getMessage());
			return false;
		}
		return true;
	}
}
