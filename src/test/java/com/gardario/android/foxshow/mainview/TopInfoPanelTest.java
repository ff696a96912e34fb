/*
 * Builds TopInfoPanel over the main_record_activity layout in a bare Activity, with the
 * CONFIGURATION preferences holding an ALERT_URL. The test checks how the panel formats the
 * receiver name and the live figures, and what intent its scan button starts. The panel reads the
 * current receiver from SelectRView's static state, so that is set before the panel is created.
 */
package com.gardario.android.foxshow.mainview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.tvutalkshow.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J14: the top status bar shows the live figures and asks the scanner to pair with this device. */
@RunWith(RobolectricTestRunner.class)
public class TopInfoPanelTest {
    @Test
    public void showsLiveFiguresAndSendsDeviceInfoToTheScanner() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.main_record_activity);
        SharedPreferences config = activity.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        // Of this URL the scan request keeps only the part up to /tvucc, dropping the page name.
        config.edit().putString("ALERT_URL", "http://127.0.0.1:4200/tvucc/newAlertPage.jsp").commit();
        new SelectRView(activity, null);
        // SelectRView is built once before its static setCurrentR is used; tv_r_info later shows
        // that name.
        SelectRView.setCurrentR("R-studio");
        TopInfoPanel panel = new TopInfoPanel(activity, activity.findViewById(R.id.main_top_status), config);

        panel.setSelectRName("N/A");
        // "N/A" is shown as a prompt with three leading spaces.
        assertEquals("   Select receiver", panel.getSelectRView().getText().toString());
        panel.showStreamInfo();
        // 12288 is shown as "12.00 Mbps", that is 12288/1024 with two decimals; 800 as "800 kbps";
        // and 1280 and 720 as "1280 | 720".
        panel.updateStreamInfo("00:01:05", 12288, 800, 0, 1280, 720, 0);
        View top = activity.findViewById(R.id.main_top_status);
        assertEquals("R-studio", ((TextView) top.findViewById(R.id.tv_r_info)).getText().toString());
        assertEquals("12.00 Mbps", ((TextView) top.findViewById(R.id.tv_live_bitrate)).getText().toString());
        assertEquals("800 kbps", ((TextView) top.findViewById(R.id.tv_live_wifi_bitrate)).getText().toString());
        assertEquals("1280 | 720", ((TextView) top.findViewById(R.id.tv_live_resolution)).getText().toString());

        top.findViewById(R.id.buttonScanBarcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The scan activity is started for a result with request code 0x123; REQUEST_PARAMS
        // carries the device description as a JSON string.
        assertEquals(0x123, scan.requestCode);
        Intent intent = scan.intent;
        assertEquals("com.android.TALK_SHOW_SCAN", intent.getAction());
        assertEquals("http://127.0.0.1:4200/tvucc", intent.getStringExtra("REQUEST_URL"));
        JSONObject device = new JSONObject(intent.getStringExtra("REQUEST_PARAMS"));
        assertEquals("Android_T", device.getString("device.type"));
    }
}
