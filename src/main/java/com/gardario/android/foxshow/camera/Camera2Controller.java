/*
 * Runs one Camera2 camera, streams its preview into an OpenGL texture and an ImageReader, and
 * hands each frame to a caller-supplied Handler as an I420-sized byte array. Callers run
 * configure() first, which stores the GL view, handler, preview size and fps, and fills the buffer
 * pool. They then run isHardwareLevelSupported(), which loads the CameraManager and the torch
 * preference, and then openCamera(). openCamera() builds the ImageReader, takes cameraLock and
 * opens the device on a private callback thread; onOpened moves to the GL thread to create the
 * texture and session, and onConfigured starts the repeating request. Every setter edits the one
 * shared requestBuilder and resends it, so settings accumulate across calls.
 */
package com.gardario.android.foxshow.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.render.VideoRenderer;
import com.gardario.android.foxshow.util.GlUtil;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 classes exist from API level 21; this annotation tells lint that the class is only used
 * at that level.
 */
@TargetApi(21)
public final class Camera2Controller {

	private static final String TAG = "a";

	// Camera state: Showing camera preview.
    private static final int STATE_PREVIEW = 2;
    
    /**
     * Created lazily by getInstance(); the static block below also sets it to null at class load.
     */
    private static Camera2Controller instance;

    // A CameraCaptureSession for camera preview.
    private CameraCaptureSession captureSession;

    private GLSurfaceView surfaceView;		//openGL view the preview is rendered to

    /**
     * Holds the "flashlight_control" preferences, loaded in isHardwareLevelSupported().
     */
    private SharedPreferences prefs;
    /**
     * Read from preferences with default 1; a value of 2 makes createPreviewSession() start the
     * session with the torch on.
     */
    private int uploadInfoSwitch;
    
    /**
     * Guards opening and closing of the camera device.
     */
    private final Semaphore cameraLock = new Semaphore(1);
    
    
	/**
	 * Set by configure(); it sizes the ImageReader, the SurfaceTexture buffer and the pooled frame
	 * arrays.
	 */
	private Size previewSize;
	/**
	 * The Message.what code put on every frame posted to backgroundHandler.
	 */
	private int frameMessageWhat;
	/**
	 * Receives the frame messages, and also runs the ImageReader listener and the capture-session
	 * callbacks.
	 */
	private Handler backgroundHandler;
	// Fps count for local preview window
	private long lastFpsResetTime;
	/**
	 * Incremented once for each frame that passes the processing switch, and set back to 0 once
	 * timestamps span a full second.
	 */
	private int frameCounter;
	private CameraManager cameraManager;
	private CameraDevice cameraDevice;
	/**
	 * Public and static so that other code can read it; set on the GL thread in onOpened and set
	 * to -1 by closeCamera().
	 */
	public static int textureId;
	private SurfaceTexture surfaceTexture;		//Texture driver to start opengl rendering pipeline
	private ImageReader imageReader;
	/**
	 * The single request builder shared by the session start and every setter; each change is made
	 * on it and then rebuilt into a new request.
	 */
	private CaptureRequest.Builder requestBuilder;
	private int state;
	/**
	 * Becomes YUV_420_888 when the device lists that format; otherwise it keeps its previous
	 * value, which is 0 on first use.
	 */
	private int outputFormat;
	/**
	 * Guards cameraDevice, captureSession, imageReader, characteristics and callbackHandler, which
	 * are touched from the caller's thread, the callback thread, the GL thread and the background
	 * handler.
	 */
	private final Object lock = new Object();
	/**
	 * True when the lens reports no minimum focus distance (null or 0); autofocus mode is then
	 * left unset.
	 */
	private boolean noAfRun = false;
	private boolean flashAvailable;
	
    /**
     * Runs CameraDevice.StateCallback. It is created by openCamera() when absent and torn down by
     * stopBackgroundThread().
     */
    private HandlerThread callbackThread;
    private Handler callbackHandler;
    /**
     * Published in setUpCameraOutputs() under lock; most getters return a default while it is
     * null.
     */
    private CameraCharacteristics characteristics;
    private int targetFps;
    private StreamConfigurationMap streamConfigMap;
    
    /**
     * Both pools hold at most 5 arrays. previewBufferPool is filled by initBuffers(), and
     * chromaBufferPool starts empty and fills as V-plane arrays are handed back.
     */
    private BlockingQueue<byte[]> previewBufferPool = new LinkedBlockingQueue<>(5);
    private BlockingQueue<byte[]> chromaBufferPool = new LinkedBlockingQueue<>(5);

    /**
     * Runs on backgroundHandler's thread for each frame. It asks the GL view to redraw and, unless
     * the beauty processor is running, repacks the three YUV planes into one pooled array and
     * posts a copy.
     */
    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(final ImageReader imageReader) {

        	// Returns before acquiring the image.
        	if(!RecorderActivity.frameProcessingEnabled){
        		return;
        	}
        	
        	frameCounter++;
            Image image = null;
            try {
            	// acquireNextImage() returns null when no image is queued; the null is turned into
            	// an NPE so the catch below logs it and the frame is dropped.
            	image = imageReader.acquireNextImage();
            	if (image == null) {
            		throw new NullPointerException("Image can not be null!");
            	}

				// The redraw is skipped during playback, or, unless alwaysRenderPreview is set,
				// while the preview is hidden or LocalParseUtil has threads.
				boolean skipPreviewRender = PlaybackState.isPlaying() || 
										(!TvuUtils.alwaysRenderPreview && !TvuUtils.previewVisible) ||
										(!TvuUtils.alwaysRenderPreview && LocalParseUtil.getInstance().hasThreads());
				if(!skipPreviewRender ){
					// Runs on the GL thread, where the renderer is told to take the new frame from
					// the SurfaceTexture.
					surfaceView.queueEvent(new Runnable() {
						@Override
						public void run() {
							//--update surface texture
							VideoRenderer.useSurfaceTexture = true;
							surfaceView.requestRender();
						}
					});		
				}
				
	            if(!BeautyProcessor.getInstance().isRunning()){
	            	ByteBuffer buffer0 = image.getPlanes()[0].getBuffer();
	            	ByteBuffer buffer1 = image.getPlanes()[1].getBuffer();
	            	ByteBuffer buffer2 = image.getPlanes()[2].getBuffer();
	    
	            	// Each length is the remaining byte count of that plane's buffer, so y_len
	            	// equals width*height only when the row stride equals the width.
	            	int y_len = buffer0.remaining();
	            	int u_len = buffer1.remaining();
	            	int v_len = buffer2.remaining();
	            	// For 1280x720 with no row padding, y_len is 921600 and i420_len is 921600 +
	            	// 460800 = 1382400.
	            	int i420_len = y_len + (y_len / 2);		// i420 size
	            	
	            	int width = image.getCropRect().width();
	            	int height = image.getCropRect().height();
	            	// The number of chroma rows, and so the number of rows the V loop below
	            	// visits.
	            	int h = height >> 1; // height/2
	            	
	    			// re-allocate the chroma buffer when the preview size changed
	    			byte[] mBytesC = chromaBufferPool.poll(20, TimeUnit.MILLISECONDS);	//UV chroma
	    			if (mBytesC == null || mBytesC.length != v_len) {
	    				mBytesC = new byte[v_len];
	    	        }
	    			
	    			// initBuffers() sizes these arrays as width*height*3/2, so a mismatch shows
	    			// that the planes no longer match that size, and it is logged.
	    			byte[] mBytes = previewBufferPool.poll(20, TimeUnit.MILLISECONDS);
	    			if (mBytes == null || mBytes.length != i420_len) {
	    				if(mBytes != null){
	    					Logger.debug(TAG, "onImageAvailable: preview size changed,old size = " +mBytes.length+ "--new size = "+i420_len);
	    				}
	    				mBytes = new byte[i420_len];
	    	        }
	    			
	    			// The Y plane fills [0, y_len) and plane 1 follows directly at y_len.
	    			buffer0.get(mBytes, 0, y_len);
	    			buffer1.get(mBytes, y_len, u_len);
	    			
	    			buffer2.get(mBytesC);	//deep copy for V
	    			
	    			// For each chroma row i (1..h), it writes the row's last byte, at y_len +
	    			// i*width - 1, from V byte i*width - 2. For width 1280 and i = 1, mBytes[y_len
	    			// + 1279] is set from mBytesC[1278].
	    			int l = y_len;
	    			for (int i = 1; i <= h; i++) {
	    				mBytes[l + width - 1] = mBytesC[i * width - 2];		//V
	    				l = l + width;
	    			}
	    			
	    			// Handed back once the loop has read it; offer() drops the array if the pool
	    			// already holds 5.
	    			chromaBufferPool.offer(mBytesC);
	    			
		            // Image timestamps are in nanoseconds, so 1000000000 is one second.
		            if (image.getTimestamp() - lastFpsResetTime >= 1000000000) {
		            	lastFpsResetTime = image.getTimestamp();
		            	frameCounter = 0;
		            }
		            
	    	        if(backgroundHandler != null){
	    	        	Message msg = backgroundHandler.obtainMessage(frameMessageWhat, mBytes.clone());
	    	        	msg.sendToTarget();
	    	        	
	    	        	// A copy is posted, and the array goes back to the pool right after. When
	    	        	// backgroundHandler is null it is neither posted nor returned. On a full
	    	        	// pool (5 arrays), offer returns false and the array is discarded.
	    	        	previewBufferPool.offer(mBytes);
	    	        }
	            }
            } catch (final IllegalStateException | NullPointerException | InterruptedException e) {
                // The frame is dropped and only logged; the finally block still closes the image.
                Logger.error(TAG, "onImageAvailable: " + e.getMessage());
            }finally{
            	// Closing hands the slot back to the ImageReader, which holds at most 5 images, so
            	// it runs on every path that acquired one.
            	if (image != null) {
            		image.close();
            	}
            }
        }
    };
	
	/**
     * {@link CameraDevice.StateCallback} is called when the currently active {@link CameraDevice}
     * changes its state.
     */
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onDisconnected(CameraDevice currentCameraDevice) {
            // Releases the permit taken by openCamera() so that a later openCamera() or
            // closeCamera() can go on, then drops the dead device.
            synchronized (lock) {
                state = 0;
                cameraLock.release();
                currentCameraDevice.close();
                cameraDevice = null;
            }
            Logger.debug(TAG, "onDisconnected: ");
        }

        @Override
        public void onError(CameraDevice currentCameraDevice, int error) {
            // Handled the same way as a disconnect: the permit is released and the device closed
            // and cleared.
            synchronized (lock) {
                state = 0;
                cameraLock.release();
                currentCameraDevice.close();
                cameraDevice = null;
            }
            Logger.error(TAG, "onError: ");
        }

        @Override
        public void onOpened(CameraDevice currentCameraDevice) {
            // Stores the device and frees the open permit before the session exists, so
            // isCameraOpen() turns true ahead of the preview.
            synchronized (lock) {
                state = 1;
                cameraLock.release();
                cameraDevice = currentCameraDevice;
            }
            // The OES texture needs the GL thread's context, so the texture, SurfaceTexture and
            // session are made there.
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // closeCamera() or a disconnect may run between queueing and this point,
                        // so the session is only built while a device is still set.
                        if (cameraDevice == null) {
                            return;
                        }
                        textureId = GlUtil.createTexture(true);
                        surfaceTexture	 = new SurfaceTexture(textureId);
                        createPreviewSession();
                    }
                }
            });
            Logger.debug(TAG, "onOpened: ");
        }
    };
    
    /**
     * Returns null until setUpCameraOutputs() has stored the characteristics; the min and max
     * getters turn that null into 0.
     */
    private Range<Integer> getExposureCompensationRange() {
        if (characteristics == null) {
			Logger.error(TAG, "getCamera2ExpRange: mCharacteristics object not init");
        	return null;
        }
        return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    }
    
	
	/**
	 * Called from onConfigured after applyFpsRange() and before the repeating request is built, so
	 * these modes are part of the first preview request.
	 */
	private void setup3AControls(CaptureRequest.Builder requestBuilder) {
		// Enable auto-magical 3A run by camera device
        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

        Float minFocusDist =
            characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        // If MINIMUM_FOCUS_DISTANCE is 0, lens is fixed-focus and we need to skip the AF run.
        noAfRun = (minFocusDist == null || minFocusDist == 0);
        Logger.debug(TAG, "setup3AControlsLocked: mNoAFRun flag is  " + noAfRun);

        if (!noAfRun) {
            // If there is a "continuous video" mode available, use it, otherwise default to AUTO.
            if (containsMode(
            		characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
            }
        }

        // If the auto-exposure "on" mode is available, use it.
        if (containsMode(
        		characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES),
                CaptureRequest.CONTROL_AE_MODE_ON)) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
        }

        // If there is an auto-magical white balance control mode available, use it.
        if (containsMode(
        		characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES),
                CaptureRequest.CONTROL_AWB_MODE_AUTO)) {
            // Allow AWB to run auto-magically if this device supports this
        	requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
            		CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
	}
	
	/**
	 * Pushes 5 arrays of width*height*3/2 bytes (1382400 for 1280x720). The pool holds only 5, so
	 * arrays beyond that from a repeat configure() are rejected by offer().
	 */
	private void initBuffers(Size size) {
		// i420 frame size: width * height * 3 / 2
        int bufferSize = size.getWidth() * size.getHeight() * 3 / 2;
        for (int i = 0; i < 5; i++) {
            byte[] buffer = new byte[bufferSize];
			Logger.debug(TAG, "initBuffer: " + buffer.length);
        	previewBufferPool.offer(buffer);
        }
    }
	
	/**
	 * Check if the capabilities contain the specified mode.
	 */
	private static boolean containsMode(int[] capabilities, int mode) {
        // Handle this case to avoid NPE as this key is not mandatory.
        if (capabilities == null) {
            return false;
        }
        // Returns on the first match; an empty array gives false.
        for (int c : capabilities) {
            if (c == mode) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Needs configure() (previewSize, backgroundHandler) and isHardwareLevelSupported()
	 * (cameraManager) to have run. It returns true only when cameraId is listed and the reader is
	 * built, and false when the id is absent or access fails.
	 */
	private boolean setUpCameraOutputs(Context context, String mCameraId) {
		if(cameraManager == null){
			Logger.debug(TAG, "setUpCameraOutputs: This device doesn't support Camera2 API.");
			return false;
		}
		try {
			for (String cameraId : cameraManager.getCameraIdList()) {
				if(!cameraId.equals(mCameraId)){
					continue;
				}
					
				// A local variable that shadows the field; it is published to the field only at
				// the end, under lock.
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

				streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

				Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				flashAvailable = available == null ? false : available;
				Logger.debug(TAG, "flash support:"+flashAvailable);
				
				// Scans all formats and keeps YUV_420_888 if it is present; the other formats are
				// only logged.
				for (int format : streamConfigMap.getOutputFormats()) {
					if (format == ImageFormat.YUV_420_888) {
						outputFormat = format;
					}

					Logger.debug(TAG, "support format: "+Integer.toHexString(format));
				}
				
				// Must follow the format scan, because getSupportedResolutionMask() reads
				// streamConfigMap and outputFormat.
				SettingPanelView.buildResolutionList(context, getSupportedResolutionMask());
				
				synchronized (lock) {
					// ImageReader that receives the preview frames
					imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), outputFormat, 5);

					// Frames arrive on the same handler thread that later receives the frame
					// messages.
					imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);

					this.characteristics = characteristics;
				}
				return true;
			}

		} catch (CameraAccessException e) {
			e.printStackTrace();
			Logger.error(TAG, "setUpCameraOutputs: CameraAccessException: " + e.getMessage());
		} 

		return false;
	}

	/**
	 * Picks a range in three passes. For ranges [15,30],[30,30],[7,30]: a target of 30 gets the
	 * fixed [30,30]; 25 gets the first range containing it, [15,30]; 60 matches none and falls
	 * back to the last, [7,30]. It does nothing when the device lists no ranges.
	 */
	private void applyFpsRange() {
		if (characteristics == null) {
			Logger.error(TAG, "setCamera2Fps: mCharacteristics object not init");
			return;
		}
		
		Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
		
		if (fpsRanges != null) {
			// Firstly, try to find fixed fps
			Range<Integer> desiredRange = null;
			
			for (Range<Integer> fpsRange : fpsRanges) {
				Logger.debug(TAG, "Get camera FPS [" + fpsRange.getLower() + "," + fpsRange.getUpper() + "]");
			}

			for (Range<Integer> fpsRange : fpsRanges) {
				if (targetFps == fpsRange.getLower() && targetFps == fpsRange.getUpper()) {
					desiredRange = fpsRange;
					Logger.debug(TAG, "Found fixed fps range, use it");
					break;
				}
			}
			
			if (desiredRange == null) {
				// If target fps is not available in fixed range, choose variable range
				for (Range<Integer> fpsRange : fpsRanges) {
					if (targetFps >= fpsRange.getLower() && targetFps <= fpsRange.getUpper()) {
						desiredRange = fpsRange;
						Logger.debug(TAG, "Found variable fps range, use it");
						break;
					}
				}
			}

			if (desiredRange == null) {
				// Unexpected case, use the last range reported by the device
				desiredRange = new Range<>(fpsRanges[fpsRanges.length - 1].getLower(), fpsRanges[fpsRanges.length - 1].getUpper());
			}

			Logger.debug(TAG, "Set camera FPS [" + desiredRange.getLower() + "," + desiredRange.getUpper() + "]");

			// This only edits requestBuilder; it takes effect when onConfigured builds the
			// repeating request.
			requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, desiredRange);
		}
    }

	/**
	 * Runs on the GL thread while holding lock, after onOpened has made the texture. Every preview
	 * frame goes to both the SurfaceTexture surface and the ImageReader surface, and the session
	 * is built with exactly those two outputs.
	 */
	private void createPreviewSession() {
		try {
			// We configure the size of default buffer to be the size of
			// camera preview we want.
			surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

			// This is the output Surface we need to start preview.
			Surface surface = new Surface(surfaceTexture);

			// We set up a CaptureRequest.Builder with the output Surface.
			// Here, we create a CaptureRequest.Builder for camera preview
			requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

			// Set Preview Stabilization
			requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
			
			// Here, we add the preview Surface for the camera preview
			// so that the preview can be displayed
			requestBuilder.addTarget(surface);
			requestBuilder.addTarget(imageReader.getSurface());

			// The starting torch state comes from the preference value loaded in
			// isHardwareLevelSupported(); 2 means torch.
			if (flashAvailable) {
				if (uploadInfoSwitch == 2){
					requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
				} else {
					requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
				}
			}

			// We create a CameraCaptureSession for camera preview
			cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession currentCaptureSession) {
					// Runs on backgroundHandler's thread; holding lock keeps closeCamera() from
					// clearing the device midway.
					synchronized (lock) {
						// The camera is already closed
						if (cameraDevice == null) {
							return;
						}

						try {
							applyFpsRange();

							setup3AControls(requestBuilder);
							
							// Start displaying the preview
							currentCaptureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
							state = STATE_PREVIEW;
						} catch (CameraAccessException | IllegalStateException e) {
							e.printStackTrace();
						}

						// Stored outside the try, so the setters, which only check captureSession
						// for null, accept calls even when the first repeating request failed.
						captureSession = currentCaptureSession;
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession currentCaptureSession) {
					Logger.error(TAG, "onConfigureFailed: Failed to configure camera.");
				}
			}, backgroundHandler);
		} catch (CameraAccessException | UnsupportedOperationException e) {
			e.printStackTrace();
		}
	}

	// Capture callback; results are not processed yet
	private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			Logger.debug(TAG, "onCaptureCompleted: ");
			handleResult(result);
		}

		@Override
		public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
			Logger.debug(TAG, "onCaptureProgressed: ");
			handleResult(result);
		}

		private void handleResult(CaptureResult result) {
		}
	};
	
	static {
		instance = null;
	}
	
	
	/**
	 * Returns 0 when the session is not ready, when currentZoom is 1.0 or less (the crop resets to
	 * the full array), or when the crop would pass the size limit. Example: array 4000x3000, max
	 * zoom 4, currentZoom 2: minimumCropWidth 2, percentage 100, offsets 1000 and 750, crop
	 * Rect(1040, 790, 2999, 2249); with minZoom 1 and maxZoom 4 it returns (1*392/3)+100 ≈ 230.7.
	 */
	public float setZoom(float maxZoom, float minZoom, float currentZoom) {
		final int currentZoomPercentage;
		int minLandscapeSize,minVerticalSize;
		int cropLeft,cropTop;
		float zoomPercentage;
		
		if( captureSession == null || characteristics == null){

			Logger.error(TAG, "setCamera2Zoom: camera2 object not init");
			return 0;

		}
        
		final Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        final int maximumZoomLevel = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue();
        // Half the device's maximum digital zoom, taken as an integer and never below 1; it
        // divides the crop offsets below.
        final int minimumCropWidth = Math.max(1, characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM).intValue() / 2);
        final int horizontalCrop = sensorRect.centerX();
        final int verticalCrop = sensorRect.centerY();
        // A zoom of 1.0 gives 0, and 1.5 gives 50.
        currentZoomPercentage = (int) (currentZoom * 100 - 100);
        
        
        if(currentZoomPercentage > 0){
        	minLandscapeSize = (horizontalCrop * currentZoomPercentage) / 100 / minimumCropWidth;
        	cropLeft = (horizontalCrop * currentZoomPercentage) / minimumCropWidth / 100;
        	minVerticalSize = (currentZoomPercentage * verticalCrop) / 100 / minimumCropWidth;
        	cropTop = (currentZoomPercentage * verticalCrop) / minimumCropWidth / 100;
        	// Compares the remaining width and height with the array's right and bottom divided by
        	// the integer max zoom; if either is smaller, nothing is sent.
        	if ( (sensorRect.right - minLandscapeSize - 1) - (cropLeft + 8) < sensorRect.right / maximumZoomLevel ||
                    (sensorRect.bottom - minVerticalSize - 1) - (cropTop + 16) < sensorRect.bottom / maximumZoomLevel) {
        		Logger.debug(TAG, "setCamera2Zoom sb_zoomsb_zoomsb_zoom");
        		// crop region would get smaller than the maximum digital zoom allows
        		return 0;
        	}

            Rect newZoomRect = new Rect(cropLeft + 40,
                    cropTop + 40,
                    sensorRect.right - minLandscapeSize - 1,
                    sensorRect.bottom - minVerticalSize - 1);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, newZoomRect);
            zoomPercentage = ((currentZoom - minZoom) * 392 / (maxZoom - minZoom)) + 100;
        }else{
        	// The crop region is reset to the full active array, and the repeating request below is
        	// resent.
        	requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, sensorRect);
        	zoomPercentage = 0;
        }
        
        try {
			captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
        return zoomPercentage;
	}
	
	/**
	 * Gives 0 before setUpCameraOutputs() has stored the stream map, or when the format has no
	 * sizes.
	 */
	public int getSupportedResolutionMask() {
		int resolutionMask = 0;
		if (streamConfigMap == null) {
			Logger.error(TAG, "checkPreviewSize: Camera2 object not init. ingore the checkPreviewSize quest");
			return resolutionMask;
		}

		Size[] sizes = streamConfigMap.getOutputSizes(outputFormat);
		if (sizes == null || sizes.length == 0) {
			return resolutionMask;
		}
		return getResolutionMask(sizes);
	}

	/**
	 * collect the supported standard resolutions as bit flags
	 */
	static int getResolutionMask(Size[] sizes) {
		int resolutionMask = 0;
		for (Size size : sizes) {
			Logger.debug(TAG, "checkPreviewSize: " + size.getWidth() + " * " + size.getHeight());
			if (size.getWidth() == 1920 && size.getHeight() == 1080) {
				resolutionMask |= 0x08;
			} else if (size.getWidth() == 1280 && size.getHeight() == 720) {
				resolutionMask |= 0x04;
			} else if (size.getWidth() == 640 && size.getHeight() == 480) {
				resolutionMask |= 0x10;
			} else if (size.getWidth() == 3840 && size.getHeight() == 2160) {
				resolutionMask |= 0x100;
			}
		}
		return resolutionMask;
	}
    
	/**
	 * set camera exposure compensation
	 */
	public void setExposureCompensation(final int exp) {
		if(captureSession == null){
			Logger.error(TAG, "setCamera2Exp: camera session is null!");
			return;
		}
		requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exp);

		try {
			captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * save the handler and parameter to later use
	 */
	public void configure(GLSurfaceView surfaceView, Handler backgroundHandler, Size previewSize, int frameMessageWhat, int targetFps) {
		surfaceView.getHolder();

		this.surfaceView = surfaceView;

		this.backgroundHandler = backgroundHandler;

		this.previewSize = previewSize;

		this.frameMessageWhat = frameMessageWhat;

		this.targetFps = targetFps;

		this.initBuffers(previewSize);
	}

	/**
	 * check if resolution is suitable
	 */
	public boolean isPreviewSizeSupported(int width, int height) {
		if (streamConfigMap == null) {
			Logger.error(TAG, "findDefinedPreviewSize: Camera2 object not init");
			return false;
		}

		Size[] sizes = streamConfigMap.getOutputSizes(outputFormat);
		if (sizes == null || sizes.length == 0) {
			return false;
		}

		for (Size size : sizes) {
			if (size.getWidth() == width && size.getHeight() == height) {
				Logger.debug(TAG, "find user specified resolution:" + width + "*" + height);
				return true;
			}
		}
		return false;
	}

	//========camera capability switch
	public boolean isHardwareLevelSupported(Context context, String cameraId) {
		int iee = 0;
		boolean isSupportLevel = false;

		prefs = context.getSharedPreferences("flashlight_control", Context.MODE_PRIVATE);
		uploadInfoSwitch = prefs.getInt("upload_info_switch", 1);

		cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

		if (cameraManager == null) {
			Logger.debug(TAG, "isHardwareLevelSupported: This device doesn't support Camera2 API.");
			return isSupportLevel;
		}
		try {
			CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

			iee = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
			Logger.debug(TAG, "isHardwareLevelSupported: support level is " + iee);
		} catch (CameraAccessException | IllegalArgumentException e1) {
			e1.printStackTrace();
			return isSupportLevel;
		}

		if(iee == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
			return false;
		}

		if(iee >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL){
			isSupportLevel = true;
		}
		return isSupportLevel;
	}

	/**
	 * Sends two one-shot captures: one that cancels any running trigger with AF off, then one with
	 * the region, AF AUTO and start triggers. A true result only means both were submitted, not
	 * that focus settled. AF mode AUTO and the region stay in the builder for later repeating
	 * requests.
	 */
	public boolean submitFocusArea(Rect focusArea) {
		// 1 is the START value of both CONTROL_AF_TRIGGER and CONTROL_AE_PRECAPTURE_TRIGGER.
		int afTriggerId = 1;
		boolean isCaptureSuccess[] = {false};
		if (captureSession == null) {
			Logger.error(TAG, "submitFocusAreaToCamera2: camera2 object not init");
			return isCaptureSuccess[0];
		}

		if(!supportsAfRegions()){
			Logger.error(TAG, "submitFocusAreaToCamera2: not support metering area!");
			return isCaptureSuccess[0];
		}

		try {
			//cancel AF-area trigger before new trigger
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
			captureSession.capture(requestBuilder.build(), null, backgroundHandler);

			MeteringRectangle[] meteringAreas = new MeteringRectangle[1];
			// 1000 is MeteringRectangle's maximum weight.
			meteringAreas[0] = new MeteringRectangle(focusArea, 1000);

			requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringAreas);
			requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, afTriggerId);
			requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, afTriggerId);

			// set end then trigger capture
			captureSession.capture(requestBuilder.build(), null, backgroundHandler);
			// Set back to IDLE so later requests built from this builder, such as a setter's
			// repeating request, do not fire the triggers again.
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
			requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

			isCaptureSuccess[0] = true;
		} catch (CameraAccessException | IllegalArgumentException e) {
			Logger.error(TAG, "submitFocusAreaToCamera2: " + e.getMessage());
		}

		return isCaptureSuccess[0];
	}

	/**
	 * Closes the capture session, camera device, image reader and surface texture, then stops the callback thread.
	 */
	public void closeCamera(){
        try {
            cameraLock.acquire();
            
            synchronized (lock) {
            	if(captureSession != null){
            		captureSession.close();
            		captureSession = null;
                    Logger.debug(TAG, "close capture session succeed!");
            	}
            	
            	if(cameraDevice != null){
            		cameraDevice.close();
            		cameraDevice = null;
                    Logger.debug(TAG, "close camera device succeed!");
            	}
            	
            	if(imageReader != null){
            		imageReader.close();
            		imageReader = null;
                    Logger.debug(TAG, "close image reader successd!");
            	}
            	if(surfaceTexture!=null){
            		surfaceTexture=null;
            		textureId = -1;
                    Logger.debug(TAG, "close surfaceTexture ");
            	}
            }
            
            // Runs after lock is released; the next openCamera() creates a new callback thread.
            stopBackgroundThread();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            cameraLock.release();
        }

	}
	//========capture process
	/**
	 * set camera white balance mode
	 */
	public void setWhiteBalanceMode(final int modeId) {
		if (captureSession == null ) {
			Logger.error(TAG, "setCamera2WBMode: camera session is null!");
			return;
		}

		// Skips the resend when the requested mode is already set in the builder.
		if (requestBuilder.get(CaptureRequest.CONTROL_AWB_MODE) == modeId) {
			Logger.error(TAG, "setCamera2WBMode: mode has been set!" + modeId);
			return;
		}

		requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, modeId);

		try {
			captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * open specified camera
	 */
	public void openCamera(final Context context, String cameraId) {

		// Choose the sizes for camera preview
		if(!setUpCameraOutputs(context, cameraId)){
			// setup fail
			return;
		}

		try {
			// Wait up to 2.5 seconds for the camera lock
			if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
				throw new RuntimeException("Time out waiting to lock camera opening.");
			}

			// Created only once and reused by later opens until stopBackgroundThread() clears it.
			if(callbackThread == null) {
				callbackThread = new HandlerThread("camera callback");
				callbackThread.start();
				synchronized (lock){
					callbackHandler = new Handler(callbackThread.getLooper());
				}
			}

			cameraManager.openCamera(cameraId, deviceStateCallback, callbackHandler);

		} catch (CameraAccessException | SecurityException e) {
			// No device callback will come for a failed open call, so the permit is released here.
			cameraLock.release();
			Logger.error(TAG, "openCamera2: " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.error(TAG, "openCamera2: " + e.getMessage());
		}
	}

	/**
	 * get camera exposure compensation step
	 */
	public float getExposureStep(){
		if (characteristics == null) {
			Logger.error(TAG, "getCamera2ExpRange: mCharacteristics object not init");
			return 0.0f;
		}
		Rational exp = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
		if(exp == null){
			return 0.0f;
		}
		return exp.floatValue();

	}

	/**
	 * 2 turns the torch on and any other value turns it off, the same convention as the saved
	 * preference. Nothing happens unless a session exists and the camera has a flash.
	 */
	public void setFlashMode(int flashMode) {
		if (captureSession == null || !flashAvailable) {
			Logger.error(TAG, "set_flashlight: Camera2 object not init or not support flash");
			return;
		}

		if (flashMode == 2) {
			requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
		}else{
			requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
		}

		try {
			captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}

	public int getMaxExposureCompensation() {
		Range<Integer> range = getExposureCompensationRange();

		return range == null ? 0 : range.getUpper();
	}

	public int getMinExposureCompensation() {
		Range<Integer> range = getExposureCompensationRange();

		return range == null ? 0 : range.getLower();
	}

	/**
	 * OFF is left out of the list; it returns null before init or when the device lists no modes.
	 */
	public List<Integer> getSupportedWbModes() {
		 if (characteristics == null) {
			Logger.error(TAG, "getSupportedWBModes: mCharacteristics object not init");
        	return null;
        }

		int[] wbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
		if (wbModes == null || wbModes.length == 0) {
			return null;
		}

		List<Integer> wbModeList = new ArrayList<>();
		for (int id : wbModes) {
			if (id != CameraCharacteristics.CONTROL_AWB_MODE_OFF) {
				wbModeList.add(id);
			}
		}

		return wbModeList;
	}

	public int getPreviewFormat() {
		return outputFormat;
	}

	public Size getPreviewSize() {
		return previewSize;
	}

	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;
	}

	/**
	 * Checks every camera the manager lists, not just the one opened, and returns on the first
	 * front-facing one.
	 */
	public boolean hasFrontCamera() {
		if(cameraManager == null){
			Logger.debug(TAG, "hasFrontCamera: This device doesn't support Camera2 API.");
			return false;
		}

		try {
			for (String cameraId : cameraManager.getCameraIdList()) {
				CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
					return true;
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * True from onOpened until a close, disconnect or error, which can be before the preview
	 * session is configured.
	 */
	public boolean isCameraOpen() {
		return cameraDevice != null;
	}

	/**
	 * Falls back to 1.0, meaning no digital zoom, before init or when the key is absent.
	 */
	public float getMaxZoom() {
		Float maxZoom = characteristics == null ? null : characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
		return maxZoom == null ? 1.0f : maxZoom;
	}

	public boolean hasFlash() {
		return flashAvailable;
	}

	/**
	 * Stops the camera callback thread.
	 */
	public void stopBackgroundThread() {
		if (callbackThread == null) {
			return;
		}

		callbackThread.quitSafely();
		try {
			callbackThread.join();
			callbackThread = null;
			synchronized (lock) {
				callbackHandler = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

    /**
     * Callers check captureSession first, which implies that setUpCameraOutputs() has already
     * stored characteristics.
     */
    private boolean supportsAfRegions() {
        int maxNumAfRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return maxNumAfRegions > 0;
    }

    /**
	 * Returns the singleton instance.
	 */
	public static Camera2Controller getInstance() {
        if (instance == null) {
        	instance = new Camera2Controller();
        }
		return instance;
	}
	
    /**
     * Private, so getInstance() is the only way to get an instance; every field starts at its
     * default until configure() and openCamera() run.
     */
    private Camera2Controller() {
    }
}
