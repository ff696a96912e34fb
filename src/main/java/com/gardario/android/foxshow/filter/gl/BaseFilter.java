/*
 * Holds a GLES 2.0 program and draws one textured quad with it; subclasses swap the shaders,
 * texture target or coordinates and hook onCreate() and onSetUniforms() for their own uniforms.
 * The order is: construct, then init() on the GL thread to compile and look up handles, setSize()
 * before any draw that uses width or height, draw() per frame, and destroy() at the end. The 4x4
 * matrix starts as identity and is applied to every vertex.
 */
package com.gardario.android.foxshow.filter.gl;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.gardario.android.foxshow.render.BaseRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One textured full-screen quad drawn with a GLES 2.0 program. All calls need the GL thread.
 */
public class BaseFilter {
    protected static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "uniform mat4 vMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = vMatrix * vPosition;\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "}\n";
    protected static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, textureCoordinate);\n" +
            "}\n";
    /**
     * Clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture corners in the same order, so the whole texture covers the quad corner to corner.
     */
    private static final float[] COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    protected Resources resources;
    protected int program;
    protected int width, height;
    /**
     * Subclasses that draw a camera texture switch this to the external OES target before draw().
     */
    protected int textureTarget = GLES20.GL_TEXTURE_2D;
    private final String vertexSource, fragmentSource;
    private int positionHandle, coordHandle, matrixHandle, textureHandle;
    private final float[] matrix = new float[16];
    private final FloatBuffer vertexBuffer = toBuffer(VERTICES);
    private final FloatBuffer coordBuffer;

    public BaseFilter(Resources resources, String vertexSource, String fragmentSource) {
        this(resources, vertexSource, fragmentSource, COORDS);
    }

    protected BaseFilter(Resources resources, String vertexSource, String fragmentSource, float[] coords) {
        this.resources = resources;
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        coordBuffer = toBuffer(coords);
        Matrix.setIdentityM(matrix, 0);
    }

    private static FloatBuffer toBuffer(float[] values) {
        // glVertexAttribPointer reads direct, native-order buffers; at 4 bytes per float, 8 floats
        // take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put() advances the position; resetting it to 0 makes GL read from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    public void init() {
        program = BaseRenderer.createProgram(vertexSource, fragmentSource);
        positionHandle = GLES20.glGetAttribLocation(program, "vPosition");
        coordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        matrixHandle = GLES20.glGetUniformLocation(program, "vMatrix");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        // Runs after the shared handles are set, so subclasses can look up extra uniforms on the
        // same program.
        onCreate();
    }

    /** Looks up the subclass's own uniforms once the program exists. */
    protected void onCreate() {
    }

    /** Sets the subclass's own uniforms before each draw. */
    protected void onSetUniforms() {
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the live array, not a copy; changes made to it are used by the next draw().
     */
    public float[] getMatrix() {
        return matrix;
    }

    public void draw(int textureId) {
        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(matrixHandle, 1, false, matrix, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(coordHandle);
        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, 0, coordBuffer);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        // The sampler reads texture unit 0, the unit just made active.
        GLES20.glUniform1i(textureHandle, 0);
        // Runs after glUseProgram, so subclass uniforms land on this program, and before the draw
        // call that needs them.
        onSetUniforms();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(coordHandle);
        GLES20.glBindTexture(textureTarget, 0);
    }

    public void destroy() {
        GLES20.glDeleteProgram(program);
        // Program 0 marks the filter as released; init() has to run again before another draw.
        program = 0;
    }
}
