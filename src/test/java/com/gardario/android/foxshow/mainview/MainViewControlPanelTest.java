/*
 * Runs MainViewControlPanel inside RecorderHost's RecorderActivity. showPicker creates the host,
 * takes its private adjustPanel by reflection and opens the slider. fling dismisses any open
 * popup, flings the vertical picker and returns the content of the popup the newly picked key
 * opens. Successive flings therefore step through the keys in a fixed order, and each test relies
 * on that order. release resets the static record state, re-initializes the engine with null,
 * closes the camera and releases the host, because all of these outlive a single test.
 */
package com.gardario.android.foxshow.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.camera.CameraController;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.component.CameraScale;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.tvutalkshow.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** J13: a fling picks one menu key, whose slider drives its target; mic sources route the recorder; the record button. */
@RunWith(RobolectricTestRunner.class)
public class MainViewControlPanelTest {
    private RecorderActivity host;
    private RecyclerView picker;

    @After
    public void release() {
        TvuUtils.recordState = 0;
        TVUEngine.getInstance().initialize(null);
        CameraFacade.getInstance().closeCamera();
        RecorderHost.release(host);
    }

    private MainViewControlPanel showPicker() {
        host = RecorderHost.create();
        picker = host.findViewById(R.id.rv_vertical_picker);
        MainViewControlPanel panel = ReflectionHelpers.getField(host, "adjustPanel");
        panel.showSlider();
        return panel;
    }

    /** Closes the open popup, flings the picker and returns the popup the new key opens. */
    private View fling(int velocityY) {
        // The old popup is dismissed first so the latest popup after the fling is the new key's;
        // the isShowing assert catches a fling that opened nothing.
        PopupWindow open = shadowOf(host.getApplication()).getLatestPopupWindow();
        if (open != null) {
            open.dismiss();
        }
        picker.fling(0, velocityY);
        open = shadowOf(host.getApplication()).getLatestPopupWindow();
        assertTrue(open.isShowing());
        return open.getContentView();
    }

    private static SeekBar slider(View popup, int progress) {
        SeekBar bar = popup.findViewById(R.id.single_vertical_seekbar);
        bar.setProgress(progress);
        return bar;
    }

    @Test
    public void flingPicksOneKeyWhoseSliderDrivesItsTarget() {
        // Camera 0 is opened at 640x480 and 30 fps before the panel exists, so the zoom key finds
        // a camera whose parameters the test then shapes.
        CameraFacade.getInstance().openDriver(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), 0, 640, 480, 30, 27, null);
        Camera.Parameters camera = ((Camera) ReflectionHelpers.getField(CameraController.getInstance(), "camera")).getParameters();
        camera.set("zoom-supported", "true");
        camera.set("max-zoom", "2");
        // With ratios 100,150,200 and max-zoom 2, zoom index 2 is 200, a 2.0x zoom.
        camera.set("zoom-ratios", "100,150,200");
        MainViewControlPanel panel = showPicker();

        slider(fling(5000), 40); // ZOOM -> LIGHT
        // Slider progress 40 becomes window brightness 0.4, progress over 100.
        assertEquals(0.4f, host.getWindow().getAttributes().screenBrightness, 0.001f);
        slider(fling(-5000), 100); // -> ZOOM
        assertEquals(2, camera.getZoom());
        // Progress 100 maps to the top zoom index 2, and zoomRatio becomes 200/100 = 2.0.
        assertEquals(2.0f, CameraScale.zoomRatio, 0f);
        View beauty = fling(-5000); // -> BEAUTY
        slider(beauty, 30);
        assertTrue(BeautyProcessor.getInstance().isRunning());
        slider(beauty, 0);
        // Any beauty level above 0 runs the processor, and 0 stops it.
        assertFalse(BeautyProcessor.getInstance().isRunning());
        slider(fling(-5000), 100); // -> EXPOSURE
        assertEquals(camera.getMaxExposureCompensation(), camera.getExposureCompensation());
        panel.dismissSlider();
        // Dismissing the slider returns zoomRatio to 0.
        assertEquals(0f, CameraScale.zoomRatio, 0f);
    }

    @Test
    public void micKeyRoutesTheRecorderToTheChosenSource() throws Exception {
        showPicker();
        AudioManager audio = host.getSystemService(AudioManager.class);
        audio.setBluetoothA2dpOn(true);
        audio.setMode(AudioManager.MODE_NORMAL);
        AudioRecorder2 recorder = new AudioRecorder2(host);
        ReflectionHelpers.setField(host, "audioRecorder", recorder); // as startRecord does
        recorder.registerReceivers(); // finds A2DP on, starts SCO and keeps the mic
        // Waits up to about 20 s, 1000 rounds of 20 ms, for the recorder to put the audio mode
        // into MODE_IN_COMMUNICATION.
        for (int i = 0; i < 1000 && audio.getMode() != AudioManager.MODE_IN_COMMUNICATION; i++) {
            Thread.sleep(20);
        }
        // A wired headset is reported as present so the headset button has a device to choose.
        audio.setWiredHeadsetOn(true);
        try {
            fling(-5000);
            fling(-5000);
            // Three flings from the first key reach MIC; each later fling reopens its popup for
            // the next button.
            fling(-5000).findViewById(R.id.btn_headset).performClick(); // -> MIC
            assertTrue(audio.isWiredHeadsetOn());
            fling(-5000).findViewById(R.id.btn_bluetooth).performClick();
            assertTrue(audio.isBluetoothScoOn());
            // Choosing Bluetooth turns SCO on and the wired route off; choosing the built-in mic
            // then turns the speakerphone on and SCO off.
            assertFalse(audio.isWiredHeadsetOn());
            fling(-5000).findViewById(R.id.btn_mic).performClick();
            assertTrue(audio.isSpeakerphoneOn());
            assertFalse(audio.isBluetoothScoOn());
        } finally {
            // The receivers are unregistered even when an assert fails, so none stay registered on
            // the shared application.
            recorder.unregisterReceivers();
        }
    }

    @Test
    public void recordButtonTogglesRecording() {
        showPicker();
        TVUEngine.getInstance().initialize(host.getApplicationContext()); // as AppStart does
        ReflectionHelpers.setField(host, "recordType", host.getString(R.string.recordtype_options_mp4_av)); // read in onResume
        // Gives the external storage directory 100000 total, free and available blocks for any
        // space query the record start makes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        View right = host.findViewById(R.id.main_right_control_panel);
        Button record = right.findViewById(R.id.buttonRecord);

        record.performClick();
        assertEquals(1, TvuUtils.recordState);
        // While recording, recordState is 1 and the button shows no text; a second click brings
        // back 0 and the record label.
        assertEquals("", record.getText().toString());
        record.performClick();
        assertEquals(0, TvuUtils.recordState);
        assertEquals(host.getString(R.string.str_right_panel_record), record.getText().toString());
    }
}
