/*
 * Camera activity that decodes QR codes from preview frames on the thread that delivers them.
 * onResume opens the camera and starts the preview, and the SurfaceHolder callbacks attach the
 * display in whichever order the two arrive. onPause releases the camera, and onDestroy drops
 * pending handler work and the Wi-Fi resources set up in onCreate. The decoding flag turns off
 * after the first hit, so later frames are skipped until restartPreviewAfterDelay sets it again. A
 * hit either joins a hotspot or is returned to the caller as SCAN_RESULT and SCAN_RESULT_FORMAT.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * The scanner opened by "com.android.TALK_SHOW_SCAN" or "com.google.zxing.client.android.SCAN". Camera preview
 * frames are decoded with zxing core (Play services' barcode detector needs the Play services app); the text goes
 * back as SCAN_RESULT, or a hotspot code ("PID:...") is joined through TVUPackWifiConn.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    /**
     * True between onResume and onPause; public so that other classes can read it.
     */
    public boolean isFront;

    /**
     * Main-looper handler, used only for the delayed re-enable and cleared in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private int scanWidth;
    private int scanHeight;
    private int previewWidth;
    private int previewHeight;
    private boolean decoding = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 when the extra is missing, which makes onPreviewFrame decode the whole frame.
        scanWidth = getIntent().getIntExtra("SCAN_WIDTH", 0);
        scanHeight = getIntent().getIntExtra("SCAN_HEIGHT", 0);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
        TVUPackWifiConn.getInstance().registerWifiScanBroadCast(this);
        TVUPackWifiConn.getInstance().initResource();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isFront = true;
        try {
            camera = Camera.open();
            // Read once here; onPreviewFrame treats every frame as having this size.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // If the surface already exists, it is attached now; otherwise surfaceCreated attaches
            // it later.
            if (surfaceHolder != null) {
                camera.setPreviewDisplay(surfaceHolder);
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview display failed", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "camera open failed", e);
        }
    }

    @Override
    protected void onPause() {
        isFront = false;
        TVUPackWifiConn.getInstance().onPause();
        if (camera != null) {
            // The callback is removed before stopPreview so that no frame reaches onPreviewFrame
            // after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        TVUPackWifiConn.getInstance().deInitResource();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.e(TAG, "preview display failed", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    /**
     * Decodes the SCAN_WIDTH x SCAN_HEIGHT middle of an NV21 frame (the whole frame when they are not given).
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!decoding || data == null) {
            return;
        }
        // The window is clamped to the preview and centred: for a 1280x720 preview and a 600x400
        // scan size, it starts at (340, 160).
        int width = scanWidth > 0 ? Math.min(scanWidth, previewWidth) : previewWidth;
        int height = scanHeight > 0 ? Math.min(scanHeight, previewHeight) : previewHeight;
        // NV21 begins with a full-size luminance plane, which PlanarYUVLuminanceSource reads; the
        // final false means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                (previewWidth - width) / 2, (previewHeight - height) / 2, width, height, false);
        try {
            handleDecode(reader.decode(new BinaryBitmap(new HybridBinarizer(source))));
        } catch (NotFoundException e) {
            // no code in this frame
        } catch (ReaderException e) {
            Log.d(TAG, "decode failed: " + e);
        } finally {
            // Reset after every attempt so that the reader keeps no state from the previous frame.
            reader.reset();
        }
    }

    private void handleDecode(Result result) {
        decoding = false;
        String text = result.getText();
        // Any text with a PID field is treated as a hotspot code; the activity then stays open and
        // returns no result.
        if (TVUParseQRCode.ParseWifiKey(text, "PID") != null) {
            TVUParseQRCode.IsCalled = true;
            TVUPackWifiConn.getInstance().processPackWifiConnect(text, TVUParseQRCode.ParseWifiKey(text, "KIND"));
            return;
        }
        Intent data = new Intent();
        data.putExtra("SCAN_RESULT", text);
        data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
        setResult(RESULT_OK, data);
        finish();
    }

    public void restartPreviewAfterDelay(long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                decoding = true;
            }
        }, delayMs);
    }
}
