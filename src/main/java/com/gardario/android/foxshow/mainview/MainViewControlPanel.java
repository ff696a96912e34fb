package com.gardario.android.foxshow.mainview;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.component.DoubleVerticalSeekBarPopup;
import com.gardario.android.foxshow.component.MicSourcePanel;
import com.gardario.android.foxshow.component.SingleVerticalSeekBar;
import com.gardario.android.foxshow.filter.beauty.BeautyProcessor;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.tvutalkshow.R;

import java.util.Arrays;

/**
 * Drives the menu picker, the record, live and camera buttons and the popups. It is also the
 * picker's fling listener, so one fling moves the selection by one item.
 */
public class MainViewControlPanel extends RecyclerView.OnFlingListener implements View.OnClickListener,SliderAdapter.OnItemClickListener {
    /**
     * Positions in the picker are indexes into this array. Every key is known to SliderAdapter, so
     * labels and keys stay aligned.
     */
    private static final String[] MENU_KEYS =
            {"MIC", "EXPOSURE", "BEAUTY","ZOOM","LIGHT","WB"};
    private RecorderActivity activity;
    private Context context;
    private RecyclerView verticalPicker;
    private SliderAdapter sliderAdapter;
    private Button recordButton;
    private Button startLiveButton;
    private Button cameraButton;
    private View anchorView;
    private Handler handler;
    private SingleVerticalSeekBar sliderPopup;
    private int popupWidth,popupHeight;
    private int menuWidth;
    private DoubleVerticalSeekBarPopup livePopup;
    private int selectedPosition = -1;
    private MicSourcePanel micPopup;
    private int sourceId;

    /**
     * The context must be a RecorderActivity, since initViews reads activity.displayController at
     * once.
     */
    public MainViewControlPanel(Context context, View parentView,Handler handler,int sourceId) {
        this.context = context;
        anchorView = parentView;
        this.handler = handler;
        this.sourceId = sourceId;
        if (context instanceof RecorderActivity) {
            activity = (RecorderActivity) context;
        }
        initViews();
    }

    /**
     * position must lie in 0..MENU_KEYS.length-1. It updates the highlight, scrolls, then opens
     * the popup for that key.
     */
    private void scrollToPosition(int position){
        Logger.debug("MainViewControlPanel","scrollToPosition =  "+position);
        selectedPosition = position;
        verticalPicker.smoothScrollToPosition(position);
        sliderAdapter.setSelectedPosition(position);
        sliderAdapter.notifyDataSetChanged();
        String desc = MENU_KEYS[position];
        onMenuItemSelected(desc);
    }

    /**
     * A positive velocity selects the next item; zero or negative selects the previous one. The
     * result is clamped, e.g. 5 plus 1 stays 5.
     */
    private void moveSelection(int velocityY,int curSelected){
        int preSelected = 0;
        if (velocityY > 0) {
            preSelected = curSelected + 1;
        } else {
            preSelected = curSelected - 1;
        }
        if (preSelected < 0) {
            preSelected = 0;
        } else if (preSelected > MENU_KEYS.length -1) {
            preSelected = MENU_KEYS.length -1;
        }
        scrollToPosition(preSelected);
    }

    private void createLivePopup(Context context) {
        livePopup = new DoubleVerticalSeekBarPopup(context);
        livePopup.setWidth(menuWidth);
        livePopup.setHeight(popupHeight);
    }

    /**
     * The beauty callback is registered before the popup opens. Every selection is logged.
     */
    private void onMenuItemSelected(String selectedDesc) {
        switch (selectedDesc) {
            case "BEAUTY":
                BeautyProcessor.getInstance().setCallback(handler,sourceId);
                break;
        }
        AnalyticsTracker.getInstance().logClick(selectedDesc);
        switch (selectedDesc) {
            case "MIC":
                showMicPopup();
                break;
            default:
                showPopupFor(selectedDesc);
                break;
        }
    }

    private void createMicPopup(Context context) {
        micPopup = new MicSourcePanel(context);
        micPopup.setWidth(popupWidth);
        micPopup.setHeight(popupHeight);
    }

    /**
     * Does nothing while the popup is already showing. The current value for the mode is read
     * first so the bar opens at it. Keys not listed keep 0.
     */
    private void showPopupFor(String selectedDesc) {
        if (sliderPopup != null && !sliderPopup.isShowing()) {
            int value = 0;
            switch (selectedDesc) {
                case "EXPOSURE":
                    value = sliderPopup.getExposureProgress();
                    break;
                case "BEAUTY":
                    // Beauty is unavailable in these modes and at 3840x2160.
                    if (PlaybackState.isPlaying() || (activity.getVideoHeight() == 2160 && activity.getVideoWidth() == 3840)) {
                        return;
                    }
                    value = sliderPopup.getBeautyProgress();
                    break;
                case "ZOOM":
                    value = sliderPopup.getZoomProgress();
                    break;
                case "LIGHT":
                    value = sliderPopup.getLightProgress();
                    break;
                case "WB":
                    value = sliderPopup.getWbProgress();
                    break;
            }
            sliderPopup.setMode(selectedDesc);
            // Shown at the anchor's end edge, offset horizontally by popupWidth.
            sliderPopup.showAtLocation(anchorView, Gravity.END, popupWidth, 0);
            sliderPopup.setSeekBarProgress(value);
        }
    }

    private void createSliderPopup(Context context){
        sliderPopup = new SingleVerticalSeekBar(context);
        sliderPopup.setWidth(popupWidth);
        sliderPopup.setHeight(popupHeight);
    }
    private void initViews(){
        // Starts on the middle key, 6 / 2 = 3, which is ZOOM.
        selectedPosition = MENU_KEYS.length / 2;
        // Equal top and bottom padding of half the display minus 80 dp lets the first and last
        // items reach the middle. With a height of 1080 and 80 dp equal to 160 px, the padding is
        // 380.
        int topBottomHeight = (activity.displayController.screenHeight/2) - DensityUtil.dpToPx(context,80);
        popupWidth = DensityUtil.dpToPx(context,100);
        menuWidth = DensityUtil.dpToPx(context,116);
        popupHeight = DensityUtil.dpToPx(context,265);
        verticalPicker = anchorView.findViewById(R.id.rv_vertical_picker);
        verticalPicker.setPadding(0,topBottomHeight,0,topBottomHeight);
        verticalPicker.setLayoutManager(new LinearLayoutManager(context));
        // Flings are handled by onFling instead of the default scroll.
        verticalPicker.setOnFlingListener(this);
        cameraButton = anchorView.findViewById(R.id.camera_imgview);
        startLiveButton = anchorView.findViewById(R.id.buttonStartR);
        recordButton = anchorView.findViewById(R.id.buttonRecord);
        startLiveButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        createSliderPopup(context);
        createLivePopup(context);
        createMicPopup(context);
    }

    private void showMicPopup() {
        if (micPopup != null && !micPopup.isShowing()) {
            micPopup.bindRecorder();
            micPopup.showAtLocation(anchorView, Gravity.END, popupWidth, 0);
        }
    }

    public void hideSlider(){
        verticalPicker.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemClick(View view) {
        // NO_POSITION arrives for a view that is no longer laid out, and it must not reach
        // scrollToPosition.
        int position = verticalPicker.getChildLayoutPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            Logger.error("MainViewControlPanel","onItemClicked: illegal position -1");
            return;
        }
        scrollToPosition(position);
    }

    public void adjustExposure(SliderMenuMessage message) {
        if (sliderPopup != null) {
            sliderPopup.adjustExposure(message);
        }
    }

    public void showStopLiveState() {
        startLiveButton.setText("");
        startLiveButton.setBackgroundResource(R.drawable.stop_live_bg);
    }

    public void adjustZoom(SliderMenuMessage message) {
        if (sliderPopup != null) {
            sliderPopup.adjustZoom(message);
        }
    }

    public void showStopRecordState() {
        recordButton.setText("");
        recordButton.setBackgroundResource(R.drawable.stop_record_bg);
    }

    public void showStartLiveState() {
        startLiveButton.setText(context.getString(R.string.str_right_panel_live));
        startLiveButton.setBackgroundResource(R.drawable.start_live_bg);
    }

    public void showStartRecordState() {
        recordButton.setText(context.getString(R.string.str_right_panel_record));
        recordButton.setBackgroundResource(R.drawable.start_record_bg);
    }

    public void dismissSlider() {
        if (sliderPopup != null) {
            sliderPopup.resetAll();
        }
    }

    /**
     * The adapter is built once; later calls only reattach it and jump back to the last selection.
     */
    public void setupSlider() {
        if (sliderAdapter == null) {
            sliderAdapter = new SliderAdapter();
            sliderAdapter.updateItems(context, Arrays.asList(MENU_KEYS), selectedPosition);
            sliderAdapter.setOnItemClickListener(this);
        }
        verticalPicker.setAdapter(sliderAdapter);
        verticalPicker.scrollToPosition(selectedPosition);
    }

    public void showSlider() {
        setupSlider();
        verticalPicker.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Logged before dispatch, including ids not handled below.
        AnalyticsTracker.getInstance().logClick(v.getId());
        switch (v.getId()) {
            case R.id.buttonRecord:
                activity.toggleRecording();
                break;
            case R.id.buttonStartR:
                activity.toggleLiveStream();
                break;
            case R.id.camera_imgview:
                activity.getCameraMenu().show(cameraButton, null);
                break;
        }
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        moveSelection(velocityY,selectedPosition);
        // true stops RecyclerView's own fling, so speed never moves more than one item.
        return true;
    }

}
