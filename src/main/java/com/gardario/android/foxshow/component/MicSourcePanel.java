package com.gardario.android.foxshow.component;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.feedback.ResultListener;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.tvutalkshow.R;

import java.util.Set;

/**
 * Pops up a three-button picker for the recording input: built-in mic, wired headset or Bluetooth.
 * selectedButton tracks the one highlighted button and starts on the mic. bindRecorder must run
 * after construction, and needs a panel built with a RecorderActivity; it fetches the recorder,
 * registers this panel as its channel listener and enables only the channels the recorder reports.
 * A tap switches the recorder and dismisses the panel, and a connect or disconnect event from the
 * recorder can move the highlight back to the mic and also dismisses it.
 */
public class MicSourcePanel extends PopupWindow implements View.OnClickListener, ResultListener {

    private Context context;
    private RecorderActivity activity;
    private AudioRecorder2 recorder;
    private Button headsetButton;
    private Button micButton;
    private Button bluetoothButton;

    /**
     * Channel names reported by the recorder; null until bindRecorder runs, and while null
     * updateChannelButtons leaves every button as laid out.
     */
    private Set<String> availableChannels;
    /**
     * Mirrors whether the matching button is enabled and guards the click handlers.
     */
    private boolean headsetEnabled = false;
    private boolean bluetoothEnabled = false;

    private View selectedButton;


    public MicSourcePanel(Context context) {
        super(context);
        this.context = context;
        if (context instanceof RecorderActivity) {
            activity = (RecorderActivity) context;
            recorder = activity.getRecorderController();
        }
        initViews();
    }

    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.mic_source_panel, null, false);
        headsetButton = view.findViewById(R.id.btn_headset);
        micButton = view.findViewById(R.id.btn_mic);
        bluetoothButton = view.findViewById(R.id.btn_bluetooth);

        headsetButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);

        setContentView(view);
        setOutsideTouchable(true);
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(0));

        // micButton as default selected button
        micButton.setSelected(true);
        selectedButton = micButton;
    }

    /**
     * An available channel gets full opacity and is enabled; a missing one is dimmed to half
     * opacity, disabled and deselected, and if it was the selected one the highlight falls back to
     * the mic button. Only the buttons change here; the recorder is not switched.
     */
    private void updateChannelButtons() {

        if (availableChannels != null) {
            if (availableChannels.contains("channel_headset")) {
                headsetButton.setAlpha(1.0f);
                headsetButton.setEnabled(true);
                headsetEnabled = true;
            } else {
                headsetButton.setAlpha(0.5f);
                headsetButton.setEnabled(false);
                headsetButton.setSelected(false);
                headsetEnabled = false;
                if (selectedButton == headsetButton) {
                    micButton.setSelected(true);
                    selectedButton = micButton;
                }
            }

            if (availableChannels.contains("channel_bluetooth")) {
                bluetoothButton.setAlpha(1.0f);
                bluetoothButton.setEnabled(true);
                bluetoothEnabled = true;
            } else {
                bluetoothButton.setAlpha(0.5f);
                bluetoothButton.setEnabled(false);
                bluetoothButton.setSelected(false);
                bluetoothEnabled = false;
                if (selectedButton == bluetoothButton) {
                    micButton.setSelected(true);
                    selectedButton = micButton;
                }
            }
        }
    }

    public void bindRecorder() {
        // The channels are refreshed first so getActiveChannels below reports the current devices.
        recorder = activity.getRecorderController();
        recorder.refreshChannels();
        recorder.setChannelListener(this);
        availableChannels = recorder.getActiveChannels();
        updateChannelButtons();
    }

    @Override
    public void onResult(String channel, boolean connected) {
        // update channel button status
        switch (channel) {
            case "channel_headset":
                // A headset disconnect falls back to the mic unless Bluetooth is the current
                // choice, since that choice is unaffected; connect events change no selection.
                if (!connected && selectedButton != bluetoothButton) {
                    micButton.setSelected(true);
                    selectedButton = micButton;
                }
                break;
            case "channel_bluetooth":
                if (!connected && selectedButton != headsetButton) {
                    micButton.setSelected(true);
                    selectedButton = micButton;
                }
                break;
        }
        // Dismissal is posted to the mic button's message queue, so it runs later on the UI thread
        // rather than inside this callback.
        micButton.post(this::dismiss);
    }

    @Override
    public void onClick(View v) {
        AnalyticsTracker.getInstance().logClick(v.getId());
        switch (v.getId()) {
            case R.id.btn_mic:
                // Each branch needs a bound recorder and skips a tap on the already selected
                // button; headset and Bluetooth also need their channel to be available.
                if (recorder != null && selectedButton != micButton) {
                    recorder.switchToMic();
                    selectedButton.setSelected(false);
                    micButton.setSelected(true);
                    selectedButton = micButton;
                }
                break;
            case R.id.btn_headset:
                if (recorder != null && headsetEnabled && selectedButton != headsetButton) {
                    recorder.switchToHeadset();
                    selectedButton.setSelected(false);
                    headsetButton.setSelected(true);
                    selectedButton = headsetButton;
                }
                break;
            case R.id.btn_bluetooth:
                if (recorder != null && bluetoothEnabled && selectedButton != bluetoothButton) {
                    recorder.switchToBluetooth();
                    selectedButton.setSelected(false);
                    bluetoothButton.setSelected(true);
                    selectedButton = bluetoothButton;
                }
                break;
        }
        // The panel closes after any tap, including ignored ones.
        dismiss();
    }
}
