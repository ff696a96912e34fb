/*
 * Each pixel takes a weighted mean of 25 samples spaced two texels apart. A sample's weight falls
 * from 1 for the same colour to 0 at an RGB distance of 0.25, so edges keep their contrast. The
 * centre counts twice, once before the loop and once at i = j = 0.
 */
package com.gardario.android.foxshow.filter.gl;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.gardario.android.foxshow.filter.core.FilterStage;

/**
 * Skin smoothing: an edge-keeping blur of the 5x5 neighbourhood mixed into the picture by
 * level / 6 (0 leaves it unchanged).
 */
public class BeautyFilter extends BaseFilter implements FilterStage {
    private static final String BEAUTY_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform vec2 stepOffset;\n" +
            "uniform float strength;\n" +
            "void main() {\n" +
            "    vec4 centre = texture2D(uTexture, textureCoordinate);\n" +
            "    vec3 sum = centre.rgb;\n" +
            "    float total = 1.0;\n" +
            "    for (int i = -2; i <= 2; i++) {\n" +
            "        for (int j = -2; j <= 2; j++) {\n" +
            "            vec3 c = texture2D(uTexture, textureCoordinate + vec2(float(i), float(j)) * stepOffset).rgb;\n" +
            "            float w = 1.0 - min(distance(c, centre.rgb) * 4.0, 1.0);\n" +
            "            sum += c * w;\n" +
            "            total += w;\n" +
            "        }\n" +
            "    }\n" +
            "    gl_FragColor = vec4(mix(centre.rgb, sum / total, strength), centre.a);\n" +
            "}\n";
    private int stepHandle, strengthHandle;
    /**
     * 0 leaves the picture as it is, 3 mixes halfway and 6 gives the full blurred value.
     */
    private int level;

    public BeautyFilter(Resources resources) {
        super(resources, VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    protected void onCreate() {
        stepHandle = GLES20.glGetUniformLocation(program, "stepOffset");
        strengthHandle = GLES20.glGetUniformLocation(program, "strength");
    }

    @Override
    protected void onSetUniforms() {
        // One texel is 1/width in texture space, so 2/width spaces the taps two texels apart. At
        // 1280 wide the step is 0.0015625 and the grid reaches from -4 to +4 texels. Math.max
        // keeps the divisor above zero before setSize() has run.
        GLES20.glUniform2f(stepHandle, 2.0f / Math.max(width, 1), 2.0f / Math.max(height, 1));
        GLES20.glUniform1f(strengthHandle, level / 6.0f);
    }
}
