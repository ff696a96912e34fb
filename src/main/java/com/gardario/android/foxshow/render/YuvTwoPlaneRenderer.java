/*
 * Draws semi-planar YUV 4:2:0 frames, where one buffer holds interleaved chroma pairs. Y goes into
 * a luminance texture on unit 0 and the pairs into a luminance-alpha texture on unit 1, sampled as
 * y_tex and uv_tex.
 */
package com.gardario.android.foxshow.render;

import android.content.res.Resources;

import static android.opengl.GLES20.*;

public class YuvTwoPlaneRenderer extends BaseRenderer {
    /**
     * Stay -1 until initTextures replaces them with generated ids.
     */
    private int planeTextures[] = new int[]{-0x1, -0x1};
    private int yTexLocation;
    private int uvTexLocation;

    public YuvTwoPlaneRenderer(Resources res) {
        super(res);
    }

    @Override
    protected void initTextures() {
        glGenTextures(planeTextures.length, planeTextures, 0);
        for (int i = 0; i < planeTextures.length; i++) {
            glActiveTexture(GL_TEXTURE0 + i);
            glBindTexture(GL_TEXTURE_2D, planeTextures[i]);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    protected void drawFrame(int width, int height, int szWidth, int szHeight) {
        if (yPlane == null || uvPlane == null) {
            return;
        }

        glViewport(0, 0, szWidth, szHeight);
        clearScreen();
        useProgram();
        setViewport(width, height, szWidth, szHeight);
        setMatrix(matrix);

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, planeTextures[0]);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, width, height, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, yPlane);

        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, planeTextures[1]);
        // Luminance-alpha takes two bytes per texel, one chroma pair each; for 1280x720 the
        // texture is 640x360 texels, or 460,800 bytes.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE_ALPHA, width >> 1, height >> 1, 0, GL_LUMINANCE_ALPHA, GL_UNSIGNED_BYTE, uvPlane);

        // Unit indices, set after useProgram.
        glUniform1i(yTexLocation, 0);
        glUniform1i(uvTexLocation, 1);

        drawQuad();
    }

    @Override
    protected void initProgramFromAssets(String vertexPath, String fragmentPath) {
        super.initProgramFromAssets(vertexPath, fragmentPath);
        yTexLocation = glGetUniformLocation(program, "y_tex");
        uvTexLocation = glGetUniformLocation(program, "uv_tex");
    }


}
