/*
 * Draws planar YUV 4:2:0 frames by uploading the Y, U and V planes into three single-channel
 * luminance textures on units 0 to 2, then drawing the base quad. The fragment shader samples them
 * as y_tex, u_tex and v_tex. initTextures and initProgramFromAssets must run before drawFrame.
 */
package com.gardario.android.foxshow.render;

import android.content.res.Resources;

import static android.opengl.GLES20.*;

public class YuvThreePlaneRenderer extends BaseRenderer {
    private int yTextureUnit = GL_TEXTURE0;
    private int uTextureUnit = GL_TEXTURE1;
    private int vTextureUnit = GL_TEXTURE2;
    /**
     * Stay -1 until initTextures generates the ids that drawFrame binds.
     */
    private int planeTextures[] = new int[]{-1, -1, -1};
    private int yTexLocation;
    private int uTexLocation;
    private int vTexLocation;

    public YuvThreePlaneRenderer(Resources res) {
        super(res);
    }

    @Override
    public void initTextures() {
        // Linear filtering and edge clamping without mipmaps, which OpenGL ES 2.0 requires for
        // non-power-of-two textures such as 640x360.
        glGenTextures(3, planeTextures, 0);
        for (int i = 0; i < 3; i++) {
            glActiveTexture(GL_TEXTURE0 + i);
            glBindTexture(GL_TEXTURE_2D, planeTextures[i]);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void drawFrame(int width, int height, int szWidth, int szHeight) {
        if (yPlane == null || uPlane == null || vPlane == null) {
            return;
        }
        // Each frame is uploaded whole with glTexImage2D: for 1280x720 that is a 1280x720 Y
        // texture plus 640x360 U and V textures.
        glViewport(0, 0, szWidth, szHeight);
        clearScreen();
        useProgram();
        setViewport(width, height, szWidth, szHeight);
        setMatrix(matrix);

        glActiveTexture(yTextureUnit);
        glBindTexture(GL_TEXTURE_2D, planeTextures[0]);
        //y对应的纹理
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, width, height, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, yPlane);

        glActiveTexture(uTextureUnit);
        glBindTexture(GL_TEXTURE_2D, planeTextures[1]);
        //u对应的纹理
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, width / 2, height / 2, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, uPlane);

        glActiveTexture(vTextureUnit);
        glBindTexture(GL_TEXTURE_2D, planeTextures[2]);
        //v对应的纹理
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, width / 2, height / 2, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, vPlane);

        // Samplers take the unit index 0, 1 or 2, not the GL_TEXTURE enum, and this must follow
        // useProgram.
        glUniform1i(yTexLocation, 0);
        glUniform1i(uTexLocation, 1);
        glUniform1i(vTexLocation, 2);

        drawQuad();
    }

    @Override
    protected void initProgramFromAssets(String vertexPath, String fragmentPath) {
        // Runs first so that program exists for the sampler lookups.
        super.initProgramFromAssets(vertexPath, fragmentPath);
        yTexLocation = glGetUniformLocation(program, "y_tex");
        uTexLocation = glGetUniformLocation(program, "u_tex");
        vTexLocation = glGetUniformLocation(program, "v_tex");
    }

}
