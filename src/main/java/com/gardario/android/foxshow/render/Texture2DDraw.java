/*
 * Draws a regular 2D texture, in VideoRenderer the offscreen result of OesTextureDraw, into
 * whatever framebuffer is bound, using a vertically flipped matrix.
 */
package com.gardario.android.foxshow.render;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.util.GlUtil;
import com.gardario.android.foxshow.util.Logger;

public class Texture2DDraw extends BaseRenderer {
    private int textureHandle;

    public Texture2DDraw(Resources resources) {
        super(resources);
    }

    @Override
    protected void setViewport(int x, int y, int width, int height) {
        // Returns early when the arguments match the last call and viewMode equals
        // SettingPanelView.resolutionIndexDefault, so the matrix and its flip are not recomputed
        // on every frame.
        if (viewX == x && viewY == y && viewWidth == width && viewHeight == height
                && viewMode == SettingPanelView.resolutionIndexDefault) {
            return;
        }
        super.setViewport(x, y, width, height);

        //Flip the matrix vertically
        GlUtil.flipMatrix(matrix, false, true);
    }

    @Override
    public void onLayout(int textureId, int videoWidth, int videoHeight, int screenWidth, int screenHeight) {
        clearScreen();
        useProgram();
        setViewport(videoWidth, videoHeight, screenWidth, screenHeight);

        setMatrix(matrix);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The uTexture sampler reads unit 0, matching the glActiveTexture call above.
        GLES20.glUniform1i(textureHandle, 0);
        drawQuad();
    }

    @Override
    protected void initProgramFromAssets(String vertexShaderFile, String fragmentShaderFile) {
        super.initProgramFromAssets(vertexShaderFile, fragmentShaderFile);
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        Logger.debug("BaseDraw", "createProgramByAssetsFile: common mGLTexture = " + textureHandle);
    }
}
