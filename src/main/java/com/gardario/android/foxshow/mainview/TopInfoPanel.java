/*
 * Drives the top status bar of the recorder screen. Before streaming it shows a scan button and a
 * select-R label. showStreamInfo hides those and reveals the live-time, three bitrate, resolution
 * and stream-info fields, which updateStreamInfo then refreshes on each call. The last LTE icon id
 * is cached so its drawable is replaced only when it changes. The scan button starts an external
 * activity through an intent, so the context has to be an Activity, and the preferences are read
 * only to build that request's URL.
 */
package com.gardario.android.foxshow.mainview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gardario.android.foxshow.component.AudioProgressBar;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.tvutalkshow.R;

public class TopInfoPanel implements View.OnClickListener{
    private Context context;
    private View rootView;
    private SharedPreferences preferences;

    private ImageButton scanButton;
    private TextView selectRView;
    private TextView rInfoText;
    private TextView liveTimeText;
    private TextView bitrateText;
    private TextView wifiBitrateText;
    private TextView lteBitrateText;
    private TextView resolutionText;
    private TextView streamInfoText;
    private AudioProgressBar leftAudioBar;
    private AudioProgressBar rightAudioBar;
    /**
     * Starts at -1 so the first updateStreamInfo call sets the icon for any id other than -1.
     */
    private int iconResId = -1;

    public TopInfoPanel(Context context,View parentView, SharedPreferences preferences) {
        this.context = context;
        rootView = parentView;
        this.preferences = preferences;
        initViews();
    }

    private void initViews(){
        scanButton = rootView.findViewById(R.id.buttonScanBarcode);
        selectRView = rootView.findViewById(R.id.tv_select_r);
        rInfoText = rootView.findViewById(R.id.tv_r_info);
        liveTimeText = rootView.findViewById(R.id.tv_live_time);
        bitrateText = rootView.findViewById(R.id.tv_live_bitrate);
        wifiBitrateText = rootView.findViewById(R.id.tv_live_wifi_bitrate);
        lteBitrateText = rootView.findViewById(R.id.tv_live_4g_bitrate);
        resolutionText = rootView.findViewById(R.id.tv_live_resolution);
        streamInfoText = rootView.findViewById(R.id.tv_stream_info);
        leftAudioBar = rootView.findViewById(R.id.top_audio_bar_left);
        rightAudioBar = rootView.findViewById(R.id.top_audio_bar_right);
        scanButton.setOnClickListener(this);
    }

    public AudioProgressBar getLeftAudioBar() {
        return leftAudioBar;
    }

    /**
     * A null, empty or "N/A" name falls back to the localized select prompt; the text is always
     * prefixed with three spaces.
     */
    public void setSelectRName(String name) {
        String nameDes = name;
        if (TextUtils.isEmpty(name) || "N/A".equals(name)) {
            nameDes = context.getString(R.string.str_top_panel_select_r);
        }
        selectRView.setText(String.format("   %1$s",nameDes));
    }
    /**
     * Each of the three bitrates at 10000 or more goes through the mb format divided by 1024, so
     * 12288 shows as 12.0 to that format's precision. Below 10000 the integer format is used, so
     * 9999 stays 9999. Both formats get an empty string as their first argument.
     */
    public void updateStreamInfo(String liveTime,int bitrate,int wifiBitrate,int lteBitrate,int width,int height,int iconResId) {
        rInfoText.setText(SelectRView.getCurrentR());
        liveTimeText.setText(liveTime);
        if (bitrate >= 10000) {
            bitrateText.setText(String.format(context.getString(R.string.live_info_bitrate_mb), "", (float)bitrate / 1024.0));
        } else {
            bitrateText.setText(String.format(context.getString(R.string.live_info_bitrate), "", bitrate));
        }
        if (wifiBitrate >= 10000) {
            wifiBitrateText.setText(String.format(context.getString(R.string.live_info_bitrate_mb), "", (float)wifiBitrate / 1024.0));
        } else {
            wifiBitrateText.setText(String.format(context.getString(R.string.live_info_bitrate), "", wifiBitrate));
        }
        if (lteBitrate >= 10000) {
            lteBitrateText.setText(String.format(context.getString(R.string.live_info_bitrate_mb), "", (float)lteBitrate / 1024.0));
        } else {
            lteBitrateText.setText(String.format(context.getString(R.string.live_info_bitrate), "", lteBitrate));
        }
        // Only a changed id is applied; an id of 0 removes the drawable, since
        // setCompoundDrawablesWithIntrinsicBounds treats 0 as none.
        if (iconResId != this.iconResId) {
            this.iconResId = iconResId;
            lteBitrateText.setCompoundDrawablesWithIntrinsicBounds(iconResId,0,0,0);
        }
        resolutionText.setText(String.format(context.getString(R.string.live_info_resolution), "", width, height));
    }

    public void setScanEnabled(boolean enabled) {
        // The disabled state is also shown by dimming the button to 30% opacity.
        scanButton.setAlpha(enabled?1f:0.3f);
        scanButton.setEnabled(enabled);
    }

    public void setStreamIcon(int iconId) {
        // Replaces the text so only the icon is shown.
        streamInfoText.setText("");
        streamInfoText.setCompoundDrawablesWithIntrinsicBounds(iconId,0,0,0);
    }

    public AudioProgressBar getRightAudioBar() {
        return rightAudioBar;
    }

    public TextView getSelectRView() {
        return selectRView;
    }

    public void onResume(){
        
    }

    public void showStreamInfo() {
        this.scanButton.setVisibility(View.GONE);
        this.selectRView.setVisibility(View.GONE);
        this.rInfoText.setVisibility(View.VISIBLE);
        this.liveTimeText.setVisibility(View.VISIBLE);
        this.bitrateText.setVisibility(View.VISIBLE);
        this.wifiBitrateText.setVisibility(View.VISIBLE);
        this.lteBitrateText.setVisibility(View.VISIBLE);
        this.resolutionText.setVisibility(View.VISIBLE);
        this.streamInfoText.setVisibility(View.VISIBLE);
        // Text is reset to "N/A" but any stream icon is kept; resetStreamInfo also clears the
        // icon.
        streamInfoText.setText("N/A");
    }

    public void resetStreamInfo() {
        this.streamInfoText.setText("N/A");
        streamInfoText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
    }

    @Override
    public void onClick(View v) {
        AnalyticsTracker.getInstance().logClick(v.getId());
        if (v.getId() == R.id.buttonScanBarcode) {
            // Sends an 800x800 scan request with the base URL from preferences, the device info
            // JSON and the group-token flag; the result comes back to the Activity's
            // onActivityResult under request code 0x123.
            Intent intent = new Intent("com.android.TALK_SHOW_SCAN");
            intent.putExtra("SCAN_WIDTH", 800);
            intent.putExtra("SCAN_HEIGHT", 800);
            intent.putExtra("REQUEST_URL", SettingPanelView.ccBaseUrl(preferences));
            intent.putExtra("REQUEST_PARAMS", SettingPanelView.buildDeviceInfoJson(context));
            intent.putExtra("ENABLE_GROUP_TOKEN", SettingPanelView.groupTokenEnabled);
            ((Activity)context).startActivityForResult(intent, 0x123);
        }
    }
}
