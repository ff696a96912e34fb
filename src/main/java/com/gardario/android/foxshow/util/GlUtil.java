/*
 * Builds the OpenGL ES 2.0 pieces a video renderer needs. It makes a texture object set up for
 * either regular 2D or external OES images. It also makes 4x4 column-major matrices that scale
 * video into a surface by aspect ratio, rotate it about the z axis and mirror it. The matrix
 * helpers write into or return the caller's array, so a caller can start from identityMatrix or
 * fitMatrix and then apply rotateMatrix and flipMatrix to the same array in place. The GL calls
 * need a current EGL context on the calling thread.
 */
package com.gardario.android.foxshow.util;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.SettingPanelView;

public class GlUtil {
    /**
     * Generates one texture name and binds it on the active texture unit, where it stays bound
     * after return. Linear min/mag filtering without mipmaps and clamp-to-edge wrapping are used
     * because external OES textures accept only those settings.
     */
    public static int createTexture(boolean textureExternalOES) {
        int textureId = -1;
        int textureType = textureExternalOES ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(textureType, textures[0]);
        GLES20.glTexParameterf(textureType,  GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureType,  GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureType,  GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureType,  GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        textureId = textures[0];

        return textureId;
    }

    // fit aspect video/surface
    public static void fitMatrix(float[] matrix, int videoWidth, int videoHeight, int surfaceWidth, int surfaceHeight) {
        // Any non-positive dimension returns early and leaves the caller's matrix exactly as it
        // was passed in.
        if(videoWidth <= 0 || videoHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }

        float surfaceAspect = (float)surfaceWidth / surfaceHeight;
        float videoAspect = (float)videoWidth / videoHeight;

        float[] projectionMatrix = new float[16];

        float ratio = 1.f;
        // Worked example: 1920x1080 video on a 1080x1920 surface gives videoAspect 1.778 and
        // surfaceAspect 0.5625. So ratio = 0.5625 / 1.778 ≈ 0.316, and the x clip range shrinks to
        // ±0.316, which scales x by about 3.16 relative to y. The else branch applies the same
        // scaling on the y axis when the video is relatively taller than the surface.
        if (videoAspect > surfaceAspect) {
            ratio = surfaceAspect / videoAspect;
            Matrix.orthoM(projectionMatrix, 0, -ratio, ratio, -1.0f, 1.0f, 1.f, 3.f);
        } else {
            ratio = videoAspect / surfaceAspect;
            Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -ratio, ratio, 1.f, 3.f);
        }

        // camera view
        float[] modelMatrix = new float[16];

        // With the eye at z=1 looking at the origin and y up, the view matrix only shifts z by -1.
        // That places the z=0 plane at depth 1, the near bound of the 1..3 projection range.
        Matrix.setLookAtM(
                modelMatrix, 0, // result matrix
                0.0f, 0.0f, 1.0f, // eye XYZ
                0.0f, 0.0f, 0.0f, // center XYZ
                0.0f, 1.0f, 0.0f // up XYZ
        );

        // The result is projection × view, written into the caller's array, which needs at least
        // 16 floats.
        Matrix.multiplyMM(matrix, 0, projectionMatrix, 0, modelMatrix, 0);
    }

    public static float[] identityMatrix() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        return matrix;
    }

    /**
     * Post-multiplies a z-axis rotation, in degrees, into the given array in place. Because the
     * rotation sits on the right, vertices are rotated before any transform already held in the
     * matrix.
     */
    public static float[] rotateMatrix(float[] matrix, float angle) {
        Matrix.rotateM(matrix, 0, angle, 0.0f, 0.0f, 1.0f);
        return matrix;
    }

    /**
     * Scales x and/or y by -1 in place; with both flags false the array is returned untouched.
     */
    public static float[] flipMatrix(float[] matrix, boolean horizontal, boolean vertical) {
        if (horizontal || vertical) {
            float x = horizontal ? -1.0f : 1.0f;
            float y = vertical ? -1.0f : 1.0f;
            float z = 1.0f;
            Matrix.scaleM(matrix, 0, x, y, z);
        }
        return matrix;
    }

    public static void fitRotatedMatrix(float[] matrix, int videoWidth, int videoHeight, int surfaceWidth, int surfaceHeight) {
        // In landscape the surface width and height are swapped before fitting, because the 90° or
        // 270° turn that follows lays the fitted image sideways onto the real surface.
        if (TvuUtils.isLandscape) {
            fitMatrix(matrix, videoWidth, videoHeight, surfaceHeight, surfaceWidth);
            float angle = 90.0f;
            // The opposite turn, 270°, is used only when reverse rotation is on and the default
            // resolution index is 0.
            if (TvuUtils.reverseRotation && SettingPanelView.resolutionIndexDefault == 0) {
                angle = 270.0f;
            }
            rotateMatrix(matrix, angle);
        } else {
            fitMatrix(matrix, videoWidth, videoHeight, surfaceWidth, surfaceHeight);
        }
    }

    /**
     * These shader paths are public and non-final, so any code can reassign them.
     */
    public static String nv21ToRgbFragment = "shader/Fragment/NV21ToRGB.frag";
    public static String nv12ToRgbFragment = "shader/Fragment/NV12ToRGB.frag";
    public static String i420ToRgbFragment = "shader/Fragment/I420ToRGB.frag";
    public static String yuv420spVertex    = "shader/Vertex/YUV420sp.vert";
    public static String oesFragment = "shader/Fragment/oes.frag";
    public static String oesVertex   = "shader/Vertex/oes.vert";
    public static String lazyVertex = "shader/Vertex/lazy.vert";
    public static String lazyFragment = "shader/Fragment/lazy.frag";
}
