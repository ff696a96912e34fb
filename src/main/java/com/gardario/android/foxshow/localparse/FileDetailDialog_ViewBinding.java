/*
 * Wires FileDetailDialog's fields to views found in the inflated layout and routes taps on the
 * cancel and stop buttons to its onViewClicked. Each lookup is required, so a layout lacking any
 * of these ids fails inside the constructor instead of leaving a null field.
 */
package com.gardario.android.foxshow.localparse;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gardario.android.tvutalkshow.R;

public class FileDetailDialog_ViewBinding implements Unbinder {
  
  @UiThread
  public FileDetailDialog_ViewBinding(final FileDetailDialog target, View source) {
    // The quoted field description is used only to name the missing or wrongly typed view in the
    // error raised by the lookup.
    target.mFilePath = Utils.findRequiredViewAsType(source, R.id.file_path, "field 'mFilePath'", TextView.class);
    target.mVideoDuration = Utils.findRequiredViewAsType(source, R.id.video_duration, "field 'mVideoDuration'", TextView.class);
    target.mVideoCodec = Utils.findRequiredViewAsType(source, R.id.video_codec, "field 'mVideoCodec'", TextView.class);
    target.mAudioCodec = Utils.findRequiredViewAsType(source, R.id.audio_codec, "field 'mAudioCodec'", TextView.class);
    target.mVideoResolution = Utils.findRequiredViewAsType(source, R.id.video_resolution, "field 'mVideoResolution'", TextView.class);
    target.mAudioChannel = Utils.findRequiredViewAsType(source, R.id.audio_channel, "field 'mAudioChannel'", TextView.class);
    target.mVideoFps = Utils.findRequiredViewAsType(source, R.id.video_fps, "field 'mVideoFps'", TextView.class);
    target.mAudioSampleRate = Utils.findRequiredViewAsType(source, R.id.audio_sampleRate, "field 'mAudioSampleRate'", TextView.class);
    // One local is reused for both buttons, since each needs the raw view for its listener as well
    // as for the cast field.
    View view;
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'mBtnCancel' and method 'onViewClicked'");
    target.mBtnCancel = Utils.castView(view, R.id.btn_cancel, "field 'mBtnCancel'", Button.class);
    // The debouncing listener drops repeat taps that arrive too soon after one it has already
    // accepted. It hands the tapped view on so onViewClicked can switch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_stop, "field 'mBtnStop' and method 'onViewClicked'");
    target.mBtnStop = Utils.castView(view, R.id.btn_stop, "field 'mBtnStop'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  /**
   * Nothing is released: the fields and listeners set in the constructor stay attached after
   * unbind.
   */
  @Override
  public void unbind() {
  }
}
