/*
 * Base for OpenGL ES 2.0 renderers that draw a video frame as a textured quad filling the
 * viewport. The constructor copies the shared quad positions and texture coordinates into two
 * vertex buffer objects, so it needs a current GL context. Subclasses load shaders through
 * initProgramFromAssets, which compiles, links and looks up the vPosition, inputTextureCoordinate
 * and vMatrix locations. Their drawFrame calls useProgram, setViewport and setMatrix, uploads the
 * plane buffers set from outside, then calls drawQuad. createFramebuffer and unbindFramebuffer
 * switch drawing to and from an offscreen RGBA texture.
 */
package com.gardario.android.foxshow.render;

import android.content.res.Resources;

import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.util.GlUtil;
import com.gardario.android.foxshow.util.Logger;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static android.opengl.GLES20.*;

public abstract class BaseRenderer {
    /**
     * Four corners of clip space in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right), giving two triangles.
     */
    public static float vertexCoords[] = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
    };
    /**
     * t is 1 at the bottom, so the first uploaded row, the top of the image, appears at the top of
     * the screen.
     */
    public static float textureCoords[] = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f
    };
    /**
     * Static, so each renderer's constructor overwrites them; the constructor always passes the
     * same static arrays.
     */
    public static ByteBuffer vertexBuffer;
    public static ByteBuffer textureBuffer;
    protected int program;
    protected int positionLocation;
    protected int texCoordLocation;
    protected int matrixLocation;
    /**
     * Last arguments to setViewport: viewX and viewY hold the frame width and height, and
     * viewWidth and viewHeight hold the surface size.
     */
    public int viewX,viewY,viewWidth,viewHeight,viewMode;
    protected int frameWidth;
    protected int frameHeight;
    /**
     * vboIds[0] holds positions, vboIds[1] texture coordinates.
     */
    private int vboIds[] = new int[2];
    /**
     * Set from outside; a subclass's drawFrame does nothing while a plane it needs is null.
     */
    protected ByteBuffer yPlane, uPlane, vPlane, uvPlane;
    protected float[] matrix = GlUtil.identityMatrix();
    protected Resources resources;
    protected int[] textureIds = new int[1];
    protected int[] framebufferIds = new int[1];

    public BaseRenderer(Resources res) {
        this.resources = res;
        initVertexBuffers(vertexCoords, textureCoords);
    }

    /**
     * Returns 0 if the shader cannot be created or fails to compile; a failed shader is deleted
     * after its log is written.
     */
    public static int compileShader(int type, String shaderCode) {
        int shader = glCreateShader(type);
        if (shader != 0) {
            glShaderSource(shader, shaderCode);
            glCompileShader(shader);
            int[] compiled = new int[1];
            glGetShaderiv(shader, GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Logger.error("BaseDraw", "Could not compile shader:" + type + ", GLES20 Error:" + glGetShaderInfoLog(shader));
                glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * Reads the asset in 1 KB chunks and turns CRLF into LF; any exception gives null.
     */
    public static String readAssetText(Resources res, String path) {
        InputStream is;
        StringBuilder sb = new StringBuilder();
        try {
            is = res.getAssets().open(path);
            int len;
            byte buf[] = new byte[1024];
            while (-1 != (len = is.read(buf))) {
                sb.append(new String(buf, 0, len));
            }
            return sb.toString().replaceAll("\\r\\n", "\n");
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns 0 if either shader fails or linking fails; a program that will not link is deleted.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        String error = null;
        Logger.debug("BaseDraw", "vertex = " + vertexSource);
        Logger.debug("BaseDraw", "fragmentSource = " + fragmentSource);
        int vertex = compileShader(GL_VERTEX_SHADER, vertexSource);
        if (vertex == 0) {
            error = "vertex == 0";
            Logger.error("BaseDraw", error);
            return 0;
        }
        int fragment = compileShader(GL_FRAGMENT_SHADER, fragmentSource);
        if (fragment == 0) {
            error = "fragment == 0";
            Logger.error("BaseDraw", error);
            return 0;
        }


        int program = glCreateProgram();
        if (program != 0) {
            glAttachShader(program, vertex);
            glAttachShader(program, fragment);
            glLinkProgram(program);

            int[] linkStatus = new int[1];
            glGetProgramiv(program, GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GL_TRUE) {
                Logger.error("BaseDraw", "Could not link program:" + glGetProgramInfoLog(program));
                glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    /**
     * Leaves the framebuffer bound, so later drawing lands in textureIds[0] until
     * unbindFramebuffer.
     */
    private void attachFramebufferTexture() {
        glBindFramebuffer(GL_FRAMEBUFFER, framebufferIds[0]);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureIds[0], 0);
    }

    protected void initTextures() {
    }

    /**
     * The same size as last time only rebinds the existing framebuffer and texture. Otherwise new
     * ids are generated and an RGBA texture is allocated with null data, which reserves storage
     * without filling it. Since the size starts at 0x0, the first nonzero size always allocates.
     */
    protected void createFramebuffer(int width, int height) {
        if (frameWidth == width && frameHeight == height) {
            attachFramebufferTexture();
            return;
        }
        frameHeight = height;
        frameWidth = width;
        glGenFramebuffers(1, framebufferIds, 0);
        glGenTextures(1, textureIds, 0);
        glBindTexture(GL_TEXTURE_2D, textureIds[0]);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        attachFramebufferTexture();
    }

    /**
     * Skips recomputing the matrix while the frame size, surface size and
     * SettingPanelView.resolutionIndexDefault all match the last call; a change in that static
     * setting alone forces a recompute.
     */
    protected void setViewport(int width, int height, int szWidth, int szHeight) {
        if (this.viewX == width && this.viewY == height && this.viewWidth == szWidth && this.viewHeight == szHeight && this.viewMode == SettingPanelView.resolutionIndexDefault) {
            return;
        }
        this.viewMode = SettingPanelView.resolutionIndexDefault;
        this.viewX = width;
        this.viewY = height;
        this.viewWidth = szWidth;
        this.viewHeight = szHeight;
        GlUtil.fitRotatedMatrix(matrix, width, height, szWidth, szHeight);
    }

    protected void onLayout(int left, int top, int right, int buttom, int mode) {

    }

    /**
     * These names must match the shader sources; a missing one gives -1.
     */
    protected final void initProgram(String vertexSource, String fragmentSource) {
        program = createProgram(vertexSource, fragmentSource);
        positionLocation = glGetAttribLocation(program, "vPosition");
        texCoordLocation = glGetAttribLocation(program, "inputTextureCoordinate");
        matrixLocation = glGetUniformLocation(program, "vMatrix");
        Logger.debug("BaseDraw", "createProgram: " + program + ", mHPosition:" + positionLocation + ", mHCoord: " + texCoordLocation + ",mHMatrix: " + matrixLocation);
    }

    public void setUPlane(ByteBuffer item) {
        uPlane = item;
    }

    /**
     * Applies to the program in use, so useProgram must come first.
     */
    protected void setMatrix(float[] matrix) {
        glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0);
    }

    /**
     * Four bytes per float in native order, copied into the two VBOs with GL_STATIC_DRAW. Each
     * buffer is unbound afterwards so later attribute calls are unaffected.
     */
    protected void initVertexBuffers(float[] vertexData, float[] textureVertexData) {
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4);
        vertexBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer.asFloatBuffer().put(vertexData);
        vertexBuffer.position(0);
        textureBuffer = ByteBuffer.allocateDirect(textureVertexData.length * 4);
        textureBuffer.order(ByteOrder.nativeOrder());
        textureBuffer.asFloatBuffer().put(textureVertexData);
        textureBuffer.position(0);

        glGenBuffers(2, vboIds, 0);

        glBindBuffer(GL_ARRAY_BUFFER, vboIds[0]);
        glBufferData(GL_ARRAY_BUFFER, vertexData.length * 4, vertexBuffer, GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);

        glBindBuffer(GL_ARRAY_BUFFER, vboIds[1]);
        glBufferData(GL_ARRAY_BUFFER, textureVertexData.length * 4, textureBuffer, GL_STATIC_DRAW);
        glBindBuffer(GL_ARRAY_BUFFER, 0);
    }

    protected void drawFrame(int width, int height, int szWidth, int szHeight) {
    }

    protected void initProgramFromAssets(String vertexPath, String fragmentPath) {
        String vertexSource = readAssetText(resources, vertexPath);
        String fragmentSource = readAssetText(resources, fragmentPath);
        Logger.debug("BaseDraw", "vertexPath = " + vertexPath);
        Logger.debug("BaseDraw", "fragmentPath = " + fragmentPath);
        initProgram(vertexSource, fragmentSource);
    }

    public void setUvPlane(ByteBuffer item) {
        uvPlane = item;
    }

    /**
     * Returns the live array, so callers see ids set later by createFramebuffer.
     */
    public int[] getTextureIds() {
        return textureIds;
    }

    protected void clearScreen() {
        glClearColor(1f, 1f, 1f, 1f);
        glClear(GL_COLOR_BUFFER_BIT |GL_DEPTH_BUFFER_BIT);
    }

    public void setVPlane(ByteBuffer item) {
        vPlane = item;
    }

    /**
     * Reads each attribute from its VBO at offset 0, two floats per vertex, and four strip
     * vertices give two triangles. Needs useProgram first and valid locations.
     */
    protected void drawQuad() {
        glBindBuffer(GL_ARRAY_BUFFER, vboIds[0]);
        glEnableVertexAttribArray(positionLocation);
        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, 0);

        glBindBuffer(GL_ARRAY_BUFFER, vboIds[1]);
        glEnableVertexAttribArray(texCoordLocation);
        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, 0);

        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);
    }

    public void setYPlane(ByteBuffer item) {
        this.yPlane = item;
    }

    protected void useProgram() {
        glUseProgram(program);
    }

    protected void unbindFramebuffer() {
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }
}
