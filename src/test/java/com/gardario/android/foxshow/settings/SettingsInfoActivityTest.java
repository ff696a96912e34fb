/*
 * Drives the resolution setting end to end. The recorder's settings button and its popup start the
 * settings screen, and the test rebuilds that screen from the captured intent. It then picks an
 * entry in the resolution list dialog, resumes the recorder and checks the video size the recorder
 * now reports. RecorderHost creates, resumes and releases the recorder.
 */
package com.gardario.android.foxshow.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.ListView;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.tvutalkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen as the recorder opens it: a row's choice is saved and read back by the recorder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoActivityTest {

    @Test
    public void resolutionChosenOnTheSettingsScreenIsTheRecordersVideoSize() throws Exception {
        RecorderActivity recorder = RecorderHost.create();
        try {
            // The settings button sits inside the bottom control menu; clicking it shows a popup
            // window, and the popup's text_settings entry is what starts the settings screen.
            recorder.findViewById(R.id.main_bottom_control_menu).findViewById(R.id.imgSetting).performClick();
            shadowOf(recorder.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.text_settings).performClick();
            Intent intent = shadowOf(recorder).getNextStartedActivity();
            // The screen is built from the intent the recorder itself started, so any extras the
            // recorder passes are present, as when the system opens it.
            SettingsInfoActivity screen = Robolectric.buildActivity(SettingsInfoActivity.class, intent).setup().get();

            ListPreference resolution = (ListPreference) screen.findPreference(screen.getString(R.string.str_key_resolution_pref));
            assertEquals("Resolution", resolution.getTitle());
            ListView rows = screen.getListView();
            int row = resolution.getOrder();
            rows.performItemClick(null, row, row);
            // Idling lets the work posted by the row click run, so the list dialog exists before
            // getDialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) resolution.getDialog();
            ListView options = dialog.getListView();
            options.performItemClick(null, 2, 2); // 480P, 720P, 1080P, 4K
            // Idling again lets the chosen value be stored before it is read back.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1080P", resolution.getValue());

            // On resume the recorder reads the stored resolution, so 1080P becomes a 1920 by 1080
            // video size.
            RecorderHost.resume(recorder);
            assertEquals(1920, recorder.getVideoWidth());
            assertEquals(1080, recorder.getVideoHeight());
        } finally {
            // Releasing in finally frees the recorder even when an assertion fails.
            RecorderHost.release(recorder);
        }
    }
}
