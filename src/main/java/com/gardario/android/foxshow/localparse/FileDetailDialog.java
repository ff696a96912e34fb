/*
 * Shows details about the media file being parsed and lets the user cancel the dialog or stop the
 * parse. show() fetches the current DecoderStruct from LocalParseManager. updateViews() then
 * copies its fields, plus the static path held by LocalParseDialog, into text views that the
 * generated binding assigns.
 */
package com.gardario.android.foxshow.localparse;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gardario.android.tvutalkshow.R;

public class FileDetailDialog extends BaseDialog {

    TextView mFilePath;
    TextView mVideoDuration;
    TextView mVideoCodec;
    TextView mAudioCodec;
    TextView mVideoResolution;
    TextView mAudioChannel;
    TextView mVideoFps;
    TextView mAudioSampleRate;
    Button mBtnCancel;
    Button mBtnStop;
    /**
     * Set only in show(), so updateViews and the stop button need show to have run first.
     */
    private DecoderStruct mediaInfo;

    public FileDetailDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    int getLayoutId() {
        return R.layout.multi_source_file_detial;
    }

    public void updateViews() {
        mFilePath.setText(String.format("  %s", LocalParseDialog.currentPath));
        mAudioChannel.setText(String.format("  %d", mediaInfo.audioChannelCount));
        mAudioCodec.setText(String.format("  %s", mediaInfo.audioCodec));
        mVideoCodec.setText(String.format("  %s", mediaInfo.videoCodec));
        mVideoDuration.setText(String.format("  %s", mediaInfo.fileDuration));
        mVideoResolution.setText(String.format("  %s", mediaInfo.localFileResolution));
        // The %.5s conversion cuts the text form of videoFps to five characters, so 29.97002997
        // appears as 29.97.
        mVideoFps.setText(String.format("  %.5s", mediaInfo.videoFps));
        mAudioSampleRate.setText(String.format("  %d", mediaInfo.audioSampleRate));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Cancel only closes the dialog. Stop first raises the struct's stopImmediately flag and asks
     * LocalParseUtil to stop the current parse, then closes it. Any other id returns without
     * dismissing.
     */
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                break;
            case R.id.btn_stop:
                mediaInfo.stopImmediately = true;
                LocalParseUtil.getInstance().stopCurrentParse();
                break;
            default:
                return;
        }
        dismiss();
    }

    @Override
    public void show() {
        // Captured before super.show() so the struct is in place before the dialog's own show
        // steps run.
        mediaInfo = LocalParseManager.getInstance().getCurrentStruct();
        super.show();

    }
}
