/*
 * Runs a singleton GPU beauty pipeline in which frames flow renderFrame → FilterChain →
 * FrameRenderer → EffectFilter → worker thread. renderFrame draws the input texture through a
 * FilterChain (level filter, then beauty filter) into an OutputFilter target at video size, then
 * dispatches it through a FrameQueue. The FrameRenderer registered by setScreenSize draws that
 * texture at screen size and calls back onFrame. onFrame has an EffectFilter read the texture,
 * which delivers pixels to onReadBuffer. Those pixels are copied into pooled arrays that
 * BeautyThread hands to the Handler from setCallback. Calls must come in the order initialize,
 * then setScreenSize, then renderFrame, with start and stop bracketing the worker thread.
 */
package com.gardario.android.foxshow.filter.beauty;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Handler;

import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.filter.core.FrameQueue;
import com.gardario.android.foxshow.filter.gl.BeautyFilter;
import com.gardario.android.foxshow.filter.gl.EffectFilter;
import com.gardario.android.foxshow.filter.gl.OutputFilter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@TargetApi(17)
public class BeautyProcessor implements FrameRenderer.OnFrameListener, EffectFilter.OnEffectListener {

	private String tag = BeautyProcessor.class.getSimpleName();

	private Context context;
	private FilterChain chainFilter;
	private BeautyFilter beautyFilter;
	private EffectFilter effectFilter;
	private FrameQueue<FrameData> frameQueue;
	private FrameRenderer frameRenderer;
	private OutputFilter outputFilter;
	private FrameData outFrame;

	private boolean running = false;
	private boolean initialized = false;
	private Thread thread;
	private int screenWidth, screenHeight;
	private int videoWidth, videoHeight;

	/**
	 * Both pools hold at most three arrays, and offer drops an array when a queue is full, so a
	 * stalled consumer loses frames instead of growing memory.
	 */
	private BlockingQueue<byte[]> freeBuffers = new LinkedBlockingQueue<byte[]>(3);
	private BlockingQueue<byte[]> readyBuffers = new LinkedBlockingQueue<byte[]>(3);

	private int level = 0;
	private Handler callbackHandler;
	private int callbackWhat;
	private boolean enabled = true;

	/**
	 * Maps a 0..100 percentage linearly into [min, max] with integer division, e.g. 50 into [0, 6]
	 * gives 50*6/100 = 3, and 16 gives 0.
	 */
	private int mapPercent(int value, int min, int max) {
		return value * (max - min) / 100 + min;
	}

	private static BeautyProcessor instance;

	private BeautyProcessor() {
	}

	/**
	 * Lazy singleton without synchronization, so the first call is expected from a single thread.
	 */
	public static BeautyProcessor getInstance() {
		if (instance == null) {
			instance = new BeautyProcessor();
		}
		return instance;
	}

	private class BeautyThread extends Thread {

		private BeautyThread() {
			super("Thread-OutPutBeautyFrameThread");
		}

		@Override
		public void run() {
			while (isRunning()) {
				try {
					// The 20 ms timeout lets the loop recheck isRunning regularly, so stop takes
					// effect within about one poll period.
					byte[] buffer = readyBuffers.poll(20, TimeUnit.MILLISECONDS);
					if (buffer == null) {
						continue;
					}

					// An array sent to the Handler is not put back into freeBuffers, so with a
					// callback set every frame needs a freshly allocated array in onReadBuffer.
					if (callbackHandler != null) {
						callbackHandler.obtainMessage(callbackWhat, buffer).sendToTarget();
						continue;
					}


					freeBuffers.offer(buffer);
				} catch (Exception e) {
					Logger.error(tag, "OutPutBeautyFrameThread exception: " + e.getMessage());
				}
			}
		}
	}

	private void startThread() {
		if (thread == null || !thread.isAlive()) {
			thread = new BeautyThread();
			thread.start();
			Logger.debug(tag, "startBeautyThread: ");
		}
	}

	private void stopThread() {
		if (thread != null) {
			try {
				// Blocks until run returns, which only happens after running has been cleared.
				thread.join();
			} catch (InterruptedException e) {
				Logger.error(tag, "stopBeautyThread: " + e.getMessage());
				Thread.currentThread().interrupt();
			} finally {
				thread = null;
			}
			Logger.debug(tag, "stopBeautyThread: ");
		}
	}

	/**
	 * running must be cleared before joining, or stopThread would wait forever on the loop.
	 */
	public void stop() {
		running = false;
		stopThread();
	}

	public void setBeautyLevel(int level) {
		int newLevel = mapPercent(level, 0, 6);
		if (this.level != newLevel) {
			this.level = newLevel;
			if (beautyFilter != null) {
				beautyFilter.setLevel(newLevel);
			}
		}
	}

	/**
	 * Does nothing before initialize or for non-positive sizes; the beauty filter and chain are
	 * built once here, using the video size.
	 */
	public void setScreenSize(int width, int height) {
		if (initialized && width > 0 && height > 0) {
			if (beautyFilter == null) {
				beautyFilter = new BeautyFilter(context.getResources());
				beautyFilter.setLevel(level);
			}
			if (chainFilter == null) {
				chainFilter = new FilterChain(context.getResources(), beautyFilter);
				chainFilter.init();
				chainFilter.setSize(videoWidth, videoHeight);
			}
			// A new FrameRenderer is made only on a real size change, because it bakes the screen
			// size into its matrix on its first frame.
			if (screenWidth != width || screenHeight != height) {
				Logger.debug(tag, "initFilter: screen(W*H) = " + width + "*" + height + ",video(W*H) = " + videoWidth + "*" + videoHeight);
				screenWidth = width;
				screenHeight = height;
				frameRenderer = new FrameRenderer(context.getResources());
				frameRenderer.setListener(this);
				frameRenderer.setSize(width, height);
				frameQueue.clear();
				frameQueue.addConsumer(frameRenderer);
			}
		}
	}

	public void initialize(Context context, int videoWidth, int videoHeight) {
		if (context != null && videoWidth > 0 && videoHeight > 0) {
			this.context = context;
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			frameQueue = new FrameQueue<FrameData>();
			outputFilter = new OutputFilter();
			outFrame = new FrameData();
			outFrame.width = videoWidth;
			outFrame.height = videoHeight;
			initialized = true;
		}
	}

	public void setCallback(Handler handler, int what) {
		callbackHandler = handler;
		callbackWhat = what;
	}

	/**
	 * The effect filter is sized from the first frame it sees and is not resized for later frames.
	 */
	@Override
	public void onFrame(FrameData frame) {
		if (effectFilter == null) {
			effectFilter = new EffectFilter(context.getResources());
			effectFilter.init();
			effectFilter.setSize(frame.width, frame.height);
			effectFilter.setListener(this);
		}
		effectFilter.readTexture(frame.textureId);
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	/**
	 * Pooled arrays hold width*height*3/2 bytes, e.g. 640*480 gives 460800; an incoming buffer
	 * longer than that makes arraycopy throw, which is caught and logged, dropping the frame.
	 */
	@Override
	public void onReadBuffer(byte[] buffer) {
		try {
			byte[] b = freeBuffers.poll(2, TimeUnit.MILLISECONDS);
			if (b == null) {
				b = new byte[videoWidth * videoHeight * 3 / 2];
			}
			System.arraycopy(buffer, 0, b, 0, buffer.length);
			readyBuffers.offer(b);
		} catch (Exception e) {
			Logger.error(tag, "onReadBuffer exception: " + e.getMessage());
		}
	}

	public void release() {
		initialized = false;
		screenHeight = screenWidth = videoHeight = videoWidth = 0;
		if (freeBuffers != null) {
			freeBuffers.clear();
		}
		if (context != null) {
			context = null;
		}
		if (effectFilter != null) {
			effectFilter.destroy();
			effectFilter = null;
		}
		if (beautyFilter != null) {
			beautyFilter.destroy();
			beautyFilter = null;
		}
		if (chainFilter != null) {
			chainFilter.destroy();
			chainFilter = null;
		}

		if (frameRenderer != null) {
			frameRenderer.release();
			frameRenderer = null;
		}
		frameQueue = null;
		outputFilter = null;
		outFrame = null;

		Logger.debug(tag, "destroy filter resources successfully!");

	}

	/**
	 * chainFilter exists only after setScreenSize has run with a positive size, so that call must
	 * come first.
	 */
	public void renderFrame(int textureId) {
		if (!initialized) {
			return;
		}
		outputFilter.bind(videoWidth, videoHeight);
		GLES20.glViewport(0, 0, videoWidth, videoHeight);
		chainFilter.draw(textureId);
		outputFilter.unbind();
		outFrame.textureId = outputFilter.getTextureId();
		frameQueue.dispatch(outFrame);
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void start() {
		running = true;
		startThread();
	}
}
