/*
 * A TextureView that listens to its own surface texture and hands a Surface to a VideoDecoder.
 * When the texture becomes available, it wraps it in a Surface, and a decoder that is set but not
 * ready receives that surface and then initCodec. On destruction, the texture is kept and false is
 * returned, so it is not released; the next availability callback reattaches it. setmDecorder must
 * be called before the texture becomes available for the decoder to start from here.
 */
package com.gardario.android.foxshow.rvf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.gardario.android.foxshow.util.Logger;

public class VideoDecoderView extends TextureView implements TextureView.SurfaceTextureListener{

    private Surface surface;
    private VideoDecoder decoder;
    private SurfaceTexture pendingTexture;

    public VideoDecoderView(Context context) {
        super(context);
        registerListener();
    }

    private void registerListener(){
        this.setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.debug("VideoDecoder","onSurfaceTextureAvailable: "+width+" x "+height);
        // Reattaching the texture kept at destruction restores the earlier surface contents.
        if (null != pendingTexture){
            this.setSurfaceTexture(pendingTexture);
        }
        // The Surface is created only once, and later callbacks reuse the first one.
        if (null == surface){
            surface = new Surface(surfaceTexture);
        }
        if (decoder != null && !decoder.isReady()){
            decoder.setSurface(surface);
            decoder.initCodec();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Logger.debug("VideoDecoder","onSurfaceTextureDestroyed: ");
        pendingTexture=surfaceTexture;
        // Returning false leaves the texture unreleased so it can be reattached.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Logger.debug("VideoDecoder","onSurfaceTextureSizeChanged: "+width+" x "+height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public void setmDecorder(VideoDecoder decorder) {
        this.decoder=decorder;
    }
}
