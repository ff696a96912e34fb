package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The scanner decodes a QR code from a camera frame and hands its text back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private static CaptureActivity startScanner() {
        Intent intent = new Intent("com.android.TALK_SHOW_SCAN");
        intent.putExtra("SCAN_WIDTH", 800);
        intent.putExtra("SCAN_HEIGHT", 800);
        ActivityController<CaptureActivity> controller =
                Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        return controller.get();
    }

    /** An NV21 frame of the camera's preview size, white, with the code drawn in its middle. */
    private static byte[] frame(String text) throws Exception {
        Camera.Size size = Camera.open().getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 255);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            int left = (width - 240) / 2, top = (height - 240) / 2;
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    if (code.get(x, y)) {
                        nv21[(top + y) * width + left + x] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    @Test
    public void decodedCodeIsReturnedAsScanResult() throws Exception {
        CaptureActivity activity = startScanner();

        activity.onPreviewFrame(frame("####PAIR2024"), null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("####PAIR2024", result.getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
    }

    @Test
    public void frameWithoutCodeKeepsScanning() throws Exception {
        CaptureActivity activity = startScanner();

        activity.onPreviewFrame(frame(null), null);

        assertFalse(activity.isFinishing());
    }
}
