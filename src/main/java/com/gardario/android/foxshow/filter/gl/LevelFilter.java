/*
 * Samples the camera texture through a samplerExternalOES shader and renders it into an
 * OutputFilter, then returns that 2D texture for the next stage.
 */
package com.gardario.android.foxshow.filter.gl;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * First stage of the beauty chain: draws the camera's external OES texture into its own 2D texture,
 * which the later stages sample.
 */
public class LevelFilter extends BaseFilter {
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, textureCoordinate);\n" +
            "}\n";
    private final OutputFilter target = new OutputFilter();

    public LevelFilter(Resources resources) {
        super(resources, VERTEX_SHADER, OES_FRAGMENT_SHADER);
        // draw() binds textureId to this target, which the external sampler requires.
        textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    public int drawToTexture(int textureId) {
        // setSize() must have run, since bind() uses width and height; a size change rebuilds the
        // target, so the returned id can change with the size.
        target.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        draw(textureId);
        target.unbind();
        return target.getTextureId();
    }

    @Override
    public void destroy() {
        target.release();
        super.destroy();
    }
}
