/*
 * Draws either the camera preview or raw YUV frames on the GL thread. While useSurfaceTexture is
 * true, each onDrawFrame latches the newest camera image and either passes it to BeautyProcessor
 * or draws it through OesTextureDraw into an offscreen texture and then to the screen with
 * Texture2DDraw. uploadFrame, posted by FrameRenderManager onto the GL thread, copies a frame's
 * planes into reusable ByteBuffers, clears useSurfaceTexture and requests a render. onDrawFrame
 * then draws those buffers with a drawer chosen by colorFormat. All drawers are created lazily
 * inside onDrawFrame, where a GL context is current.
 */
package com.gardario.android.foxshow.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.gardario.android.foxshow.camera.Camera2Controller;
import com.gardario.android.foxshow.camera.CameraController;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.util.GlUtil;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer implements GLSurfaceView.Renderer {
    /**
     * Public and static; once uploadFrame clears it, onDrawFrame stays on the YUV path until other
     * code sets it back.
     */
    public static boolean useSurfaceTexture = true;

    private GLSurfaceView glView;

    private ByteBuffer yBuffer;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;
    private ByteBuffer uvBuffer;

    private int videoWidth = -1;
    private int videoHeight = 1;

    private int surfaceWidth;
    private int surfaceHeight;

    private long lastFpsTime = 0;
    /**
     * Number of frames drawn in the last one-second window, updated by onDrawFrame.
     */
    public static long lastFps = 0;
    private long frameCount = 0;

    private int pixelFormat = -1;

    private BaseRenderer i420Draw;
    private BaseRenderer oesDraw;
    private BaseRenderer texture2DDraw;
    private BaseRenderer nv12Draw;
    private BaseRenderer nv21Draw;

    public VideoRenderer(GLSurfaceView view) {
        glView = view;
    }

    public void setVideoSize(int width, int height) {
        Logger.debug("FrameRenderManager", "setVideo Width * Height = " + width + "*" + height);
        // These values are overwritten by the next uploadFrame, which takes the size from the
        // frame itself.
        videoWidth = width;
        videoHeight = height;

        BeautyProcessor.getInstance().initialize(glView.getContext(), width, height);
    }

    public void uploadFrame(RawFrame data) {
        videoHeight = data.frameHeight;
        videoWidth = data.frameWidth;
        useSurfaceTexture = false;
        // Example: a 1280x720 frame gives frameSize 921600, so the Y plane takes 921600 bytes and
        // the chroma 460800 more, as two 230400-byte planes or one interleaved plane; inUseBuff
        // must hold at least 1382400 bytes.
        int frameSize = videoWidth * videoHeight;

        // Buffers are reallocated only when the size changes, so frames of a steady size reuse the
        // same memory.
        if (yBuffer == null || yBuffer.capacity() != frameSize) {
            yBuffer = ByteBuffer.allocate(frameSize);
        }
        yBuffer.clear();
        pixelFormat = data.colorFormat;
        int offset = 0;
        // put leaves the buffer position at the end; onDrawFrame resets it to 0 before drawing.
        yBuffer.put(data.inUseBuff, offset, frameSize);
        offset += frameSize;

        // Formats 1 and 0 carry separate u and v planes, the others one interleaved uv plane
        if (data.colorFormat == 1 || data.colorFormat == 0) {
            if (uBuffer == null || uBuffer.capacity() != frameSize / 4) {
                uBuffer = ByteBuffer.allocate(frameSize / 4);
            }
            if (vBuffer == null || vBuffer.capacity() != frameSize / 4) {
                vBuffer = ByteBuffer.allocate(frameSize / 4);
            }
            uBuffer.clear();
            vBuffer.clear();

            // u + v = size / 2  then u = v = size / 4
            if (data.colorFormat == 1) {
                // Format 1 stores u before v and format 0 stores v first, so only the copy order
                // differs between them.
                uBuffer.put(data.inUseBuff, offset, frameSize / 4);
                offset += frameSize / 4;
                vBuffer.put(data.inUseBuff, offset, frameSize / 4);
            } else {
                vBuffer.put(data.inUseBuff, offset, frameSize / 4);
                offset += frameSize / 4;
                uBuffer.put(data.inUseBuff, offset, frameSize / 4);
            }
        } else {
            if (uvBuffer == null || uvBuffer.capacity() != frameSize / 2) {
                uvBuffer = ByteBuffer.allocate(frameSize / 2);
            }
            uvBuffer.clear();

            uvBuffer.put(data.inUseBuff, offset, frameSize / 2);
        }

        // Needed because the view renders only on request.
        glView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.debug("FrameRenderManager", "onSurfaceCreated");
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        long now = System.nanoTime();
        // 1,000,000,000 ns is one second; at each boundary the count so far moves to lastFps and
        // counting restarts.
        if (now - lastFpsTime >= 1000 * 1000 * 1000) {
            lastFpsTime = now;
            lastFps = frameCount;
            frameCount = 0;
        } else {
            frameCount++;
        }
        SurfaceTexture surfaceTexture2 = null;
        // Camera2Controller's texture takes priority when both exist; updateTexImage latches the
        // newest camera image and needs the GL context current, which it is inside onDrawFrame.
        if (Camera2Controller.getInstance().getSurfaceTexture() != null) {
            surfaceTexture2 = Camera2Controller.getInstance().getSurfaceTexture();
            surfaceTexture2.updateTexImage();
        } else if (CameraController.getInstance().getSurfaceTexture() != null) {
            surfaceTexture2 = CameraController.getInstance().getSurfaceTexture();
            surfaceTexture2.updateTexImage();
        }
        if (useSurfaceTexture) {
            if (oesDraw == null) {
                oesDraw = new OesTextureDraw(glView.getResources());
                oesDraw.initProgramFromAssets(GlUtil.oesVertex, GlUtil.oesFragment);
            }
            if (texture2DDraw == null) {
                texture2DDraw = new Texture2DDraw(glView.getResources());
                texture2DDraw.initProgramFromAssets(GlUtil.lazyVertex, GlUtil.lazyFragment);
            }

            //If beauty mode is on then bind mCamera texture and render by beauty.
            BeautyProcessor.getInstance().setScreenSize(surfaceWidth, surfaceHeight);
            if (BeautyProcessor.getInstance().isRunning()) {
                //Skip the first frame in beauty mode.
                if (BeautyProcessor.getInstance().isEnabled()) {
                    Logger.debug("FrameRenderManager", "onDrawFrame: first frame in beauty mode.");
                    BeautyProcessor.getInstance().setEnabled(false);
                    return;
                }
                if (CameraFacade.getInstance().isCamera2()) {
                    BeautyProcessor.getInstance().renderFrame(Camera2Controller.textureId);
                } else {
                    BeautyProcessor.getInstance().renderFrame(CameraController.textureId);
                }
                return;
            }

            if (CameraFacade.getInstance().isCamera2()) {
                oesDraw.onLayout(Camera2Controller.textureId, videoWidth, videoHeight, surfaceWidth, surfaceHeight);
            } else {
                oesDraw.onLayout(CameraController.textureId, videoWidth, videoHeight, surfaceWidth, surfaceHeight);
            }

            // oesDraw has just drawn into its offscreen texture, which Texture2DDraw now draws to
            // the screen.
            texture2DDraw.onLayout(oesDraw.getTextureIds()[0], videoWidth, videoHeight, surfaceWidth, surfaceHeight);
        } else {
            // yBuffer is null before the first upload and after onSurfaceChanged drops it, so
            // nothing is drawn until the next frame arrives.
            if (null == yBuffer) {
                return;
            } else if (yBuffer.capacity() != videoWidth * videoHeight) {
                Logger.error("FrameRenderManager", "onDrawFrame: wrong data size, buffer y capacity = " + yBuffer.capacity()
                        + ", mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight);
                return;
            }

            BaseRenderer drawer;
            if (pixelFormat == 1 || pixelFormat == 0) {
                // Resets the positions that uploadFrame's put calls left at the end, so the
                // drawers read each plane from its start.
                yBuffer.position(0);
                uBuffer.position(0);
                vBuffer.position(0);
                if (i420Draw == null) {
                    i420Draw = new YuvThreePlaneRenderer(glView.getResources());
                    i420Draw.initProgramFromAssets(GlUtil.yuv420spVertex, GlUtil.i420ToRgbFragment);
                    i420Draw.initTextures();
                }

                i420Draw.setYPlane(yBuffer);
                i420Draw.setUPlane(uBuffer);
                i420Draw.setVPlane(vBuffer);
                drawer = i420Draw;
            } else {
                yBuffer.position(0);
                uvBuffer.position(0);
                // Format 2 gets the drawer built with nv21ToRgbFragment; any other format besides
                // 0 and 1 gets the one built with nv12ToRgbFragment.
                if (pixelFormat == 2) {
                    if (nv21Draw == null) {
                        nv21Draw = new YuvTwoPlaneRenderer(glView.getResources());
                        nv21Draw.initProgramFromAssets(GlUtil.yuv420spVertex, GlUtil.nv21ToRgbFragment);
                        nv21Draw.initTextures();
                    }
                    nv21Draw.setYPlane(yBuffer);
                    nv21Draw.setUvPlane(uvBuffer);
                    drawer = nv21Draw;
                } else {
                    if (nv12Draw == null) {
                        nv12Draw = new YuvTwoPlaneRenderer(glView.getResources());
                        nv12Draw.initProgramFromAssets(GlUtil.yuv420spVertex, GlUtil.nv12ToRgbFragment);
                        nv12Draw.initTextures();
                    }
                    nv12Draw.setYPlane(yBuffer);
                    nv12Draw.setUvPlane(uvBuffer);
                    drawer = nv12Draw;
                }
            }
            drawer.drawFrame(videoWidth, videoHeight, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.debug("FrameRenderManager", "onSurfaceChanged width * height = " + width + " * " + height);
        // Dropping yBuffer keeps onDrawFrame from drawing a stale frame at the new size; the next
        // uploadFrame allocates a fresh one.
        if (null != yBuffer) {
            yBuffer.clear();
            yBuffer = null;
        }
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
    }

}
