/*
 * Frame consumer that draws each dispatched texture into a viewport of the size given by setSize,
 * using a MatrixFilter, and then reports the frame to its listener. The filter is created on the
 * first render call, so setSize must come before that call.
 */
package com.gardario.android.foxshow.filter.beauty;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.gardario.android.foxshow.beauty.utils.MatrixUtils;
import com.gardario.android.foxshow.filter.core.FrameConsumer;
import com.gardario.android.foxshow.filter.gl.BaseFilter;
import com.gardario.android.foxshow.filter.gl.MatrixFilter;

public class FrameRenderer implements FrameConsumer<FrameData> {
	private BaseFilter filter;
	private int width, height, rotation = 1;
	private Resources resources;
	private OnFrameListener listener;

	public FrameRenderer(Resources resources) {
		this.resources = resources;
	}

	public void release() {
		if (filter != null) {
			filter.destroy();
			filter = null;
		}
	}

	public void setListener(OnFrameListener listener) {
		this.listener = listener;
	}

	@Override
	public void render(FrameData frame) {
		// The transform matrix is computed once, from the first frame's size and the target size
		// at that moment; later setSize calls change only the viewport.
		if (filter == null) {
			filter = new MatrixFilter(resources);
			filter.init();
			filter.setSize(frame.width, frame.height);
			MatrixUtils.getMatrix(filter.getMatrix(), rotation, frame.width, frame.height, width, height);
			MatrixUtils.flip(filter.getMatrix(), false, false);
		}
		GLES20.glViewport(0, 0, width, height);
		filter.draw(frame.textureId);

		if (listener != null) {
			listener.onFrame(frame);
		}
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public interface OnFrameListener {
		void onFrame(FrameData frame);
	}
}
