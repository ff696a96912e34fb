/*
 * Draws a camera external (OES) texture with the program set up by BaseRenderer into an offscreen
 * framebuffer at screen size, then unbinds it; VideoRenderer passes getTextureIds()[0] from this
 * drawer on to Texture2DDraw.
 */
package com.gardario.android.foxshow.render;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.gardario.android.foxshow.util.Logger;

public class OesTextureDraw extends BaseRenderer {
    private int textureHandle;

    public OesTextureDraw(Resources resources) {
        super(resources);
    }

    @Override
    public void onLayout(int textureId, int videoWidth, int videoHeight, int screenWidth, int screenHeight) {
        createFramebuffer(screenWidth, screenHeight);
        clearScreen();
        useProgram();

        setMatrix(matrix);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Points the uTexture sampler at unit 0, the unit the texture was just bound to.
        GLES20.glUniform1i(textureHandle, 0);
        drawQuad();
        unbindFramebuffer();
    }

    @Override
    public void initProgramFromAssets(String vertexShaderFile, String fragmentShaderFile) {
        super.initProgramFromAssets(vertexShaderFile, fragmentShaderFile);
        // Looked up after super has built program; glGetUniformLocation returns -1 if the shader
        // has no uTexture.
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        Logger.debug("BaseDraw", "createProgramByAssetsFile: mGLTexture = " + textureHandle);
    }
}
