/*
 * Tests CaptureActivity under Robolectric by passing frames straight to onPreviewFrame instead of
 * running a camera. Each test sets the device state it needs through shadows, starts the activity
 * with startScanner and feeds it one NV21 frame from frame(). It then reads the outcome from the
 * activity's shadow: the finishing flag, the result code and intent, the latest dialog or the next
 * started activity.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The scanner decodes a QR code from a camera frame and hands its text back to the caller. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /**
     * setup() runs create, start and resume, so the activity can take frames at once.
     */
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
        // The size comes from the camera's own preview parameters. Both sides must be at least
        // 240, or the centred offsets go negative.
        Camera.Size size = Camera.open().getParameters().getPreviewSize();
        int width = size.width, height = size.height;
        // NV21 is a width*height luma plane followed by interleaved chroma half that size, so a
        // 640×480 preview gives 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 255);
        if (text != null) {
            // QRCodeWriter's default quiet zone lies inside the 240×240 matrix, which keeps a
            // white border round the modules.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            // For a 640×480 preview, left = 200 and top = 120, so module (x, y) lands at luma
            // index (120 + y) * 640 + 200 + x; only luma bytes are darkened.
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

        // The Camera argument is null, so this decode-and-return path must not use it.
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

    @Test
    public void hotspotCodeWithLocationOffAsksForLocation() throws Exception {
        // Only the GPS provider is turned off, and this happens before the activity starts.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CaptureActivity activity = startScanner();

        activity.onPreviewFrame(frame("PID:PACK12345678;KIND:10;"), null);

        assertFalse(activity.isFinishing());
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void hotspotCodeOnThePackNetworkOpensItsConfigPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The connected Wi-Fi's SSID equals the code's PID value, and ConnectivityManager also
        // reports Wi-Fi as connected, so both views of the network agree.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("PACK12345678");
        shadowOf(info).setNetworkId(3);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CaptureActivity activity = startScanner();

        activity.onPreviewFrame(frame("PID:PACK12345678;KIND:10;"), null);

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.FOX_TVU_ALERT", page.getAction());
        // The KIND extra "10" matches the KIND:10 field of the scanned code.
        assertEquals("10", page.getStringExtra("PACK_WIFI_KIND"));
        assertTrue(activity.isFinishing());
    }
}
