/*
 * Draws the input texture into its own offscreen target, reads the pixels back as RGBA, converts
 * them to NV21 on the CPU and passes the array to the listener. setSize() allocates both buffers,
 * so it must run before readTexture(). The same yuv array is reused every frame, so a listener
 * that keeps it sees it overwritten by the next frame.
 */
package com.gardario.android.foxshow.filter.gl;

import android.content.res.Resources;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a texture back as an NV21 frame (width * height * 3 / 2 bytes, top row first), the layout
 * Camera1 preview frames have, and hands it to the listener.
 */
public class EffectFilter extends BaseFilter {
    private final OutputFilter target = new OutputFilter();
    private OnEffectListener listener;
    private ByteBuffer rgba;
    private byte[] yuv;

    public EffectFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public void setListener(OnEffectListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // 4 bytes per RGBA pixel: 1280x720 needs 3,686,400 bytes, and its NV21 array 1,382,400.
        rgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        yuv = new byte[width * height * 3 / 2];
    }

    public void readTexture(int textureId) {
        target.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        draw(textureId);
        // glReadPixels writes from the buffer's position, so it is reset each frame.
        rgba.position(0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        target.unbind();
        rgbaToNv21();
        if (listener != null) {
            listener.onReadBuffer(yuv);
        }
    }

    private void rgbaToNv21() {
        int uvStart = width * height;
        for (int row = 0; row < height; row++) {
            // GL rows start at the bottom.
            int src = (height - 1 - row) * width * 4;
            for (int col = 0; col < width; col++, src += 4) {
                int r = rgba.get(src) & 0xff, g = rgba.get(src + 1) & 0xff, b = rgba.get(src + 2) & 0xff;
                // BT.601 limited-range luma: white (255,255,255) gives (56100 + 128) >> 8 = 219,
                // plus 16 = 235; black gives 16.
                yuv[row * width + col] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One chroma pair per 2x2 block, taken from its top-left pixel; NV21 stores V
                // first, then U.
                if ((row & 1) == 0 && (col & 1) == 0) {
                    // Each chroma row holds width bytes, so for width 8 the pixel at row 2, col 4
                    // writes at uvStart + 8 + 4.
                    int uv = uvStart + (row >> 1) * width + col;
                    yuv[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    @Override
    public void destroy() {
        target.release();
        super.destroy();
    }

    public interface OnEffectListener {
        void onReadBuffer(byte[] buffer);
    }
}
