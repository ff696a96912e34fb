/*
 * Owns one framebuffer and its RGBA colour texture, built on the first bind() with a non-zero size
 * and rebuilt whenever the requested size differs. Typical use is bind, viewport, draw, unbind,
 * then sampling getTextureId() in a later pass.
 */
package com.gardario.android.foxshow.filter.gl;

import android.opengl.GLES20;

/**
 * An offscreen framebuffer with one RGBA texture. bind() makes it the draw target (re-made when
 * the size changes); unbind() returns to the framebuffer that was bound before.
 */
public class OutputFilter {
    private final int[] framebuffer = new int[1];
    private final int[] texture = new int[1];
    private final int[] previous = new int[1];
    private int width, height;

    public void bind(int width, int height) {
        // width starts at 0, so the first non-zero size builds the target; a 1280x720 target asked
        // for 1920x1080 is deleted and rebuilt.
        if (this.width != width || this.height != height) {
            release();
            this.width = width;
            this.height = height;
            GLES20.glGenFramebuffers(1, framebuffer, 0);
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            // A null pixel pointer allocates the storage without uploading data.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        // Saves the current binding so unbind() returns to it rather than to the default
        // framebuffer.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture[0], 0);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
    }

    public int getTextureId() {
        return texture[0];
    }

    public void release() {
        // width is 0 before the first build and after a release, so a second release, or a release
        // before any bind, deletes nothing.
        if (width > 0) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(1, texture, 0);
            width = height = 0;
        }
    }
}
