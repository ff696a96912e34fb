/*
 * Binds a list row's views into LocalFileListAdapter.ViewHolder and sends taps on its selection
 * button to the holder's onViewClicked. All lookups are required, so the row layout must contain
 * every id here, including the two DJI camera config widgets that only the external device row
 * shows or hides.
 */
package com.gardario.android.foxshow.localparse;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gardario.android.tvutalkshow.R;

import dji.ux.widget.config.CameraConfigSSDWidget;
import dji.ux.widget.config.CameraConfigStorageWidget;

public class LocalFileListAdapter$ViewHolder_ViewBinding implements Unbinder {
  
    @UiThread
  public LocalFileListAdapter$ViewHolder_ViewBinding(final LocalFileListAdapter.ViewHolder target,
        View source) {
    // Unlike the dialog bindings, this click passes no view, because the holder's handler takes no
    // argument and always reports the isSelected button itself.
    View view = Utils.findRequiredView(source, R.id.isSelected, "field 'isSelected' and method 'onViewClicked'");
    target.isSelected = Utils.castView(view, R.id.isSelected, "field 'isSelected'", Button.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.mDuration = Utils.findRequiredViewAsType(source, R.id.duration, "field 'mDuration'", TextView.class);
    target.mThumb = Utils.findRequiredViewAsType(source, R.id.thumb_image, "field 'mThumb'", ImageView.class);
    target.mLogo = Utils.findRequiredViewAsType(source, R.id.logo_image, "field 'mLogo'", ImageView.class);
    target.mDeviceTitle = Utils.findRequiredViewAsType(source, R.id.title_external_device, "field 'mDeviceTitle'", TextView.class);
    target.mConstraintLayout = Utils.findRequiredViewAsType(source, R.id.item_constraintLayout, "field 'mConstraintLayout'", ConstraintLayout.class);
    target.mFps = Utils.findRequiredViewAsType(source, R.id.fps, "field 'mFps'", TextView.class);
    // These widgets keep whatever visibility the layout gives them; onBindViewHolder changes them
    // only when the global show or hide flags are set.
    target.mCameraConfigStorageWidget = Utils.findRequiredViewAsType(source, R.id.camera_config_storage, "field 'mCameraConfigStorageWidget'", CameraConfigStorageWidget.class);
    target.mCameraConfigSSDWidget = Utils.findRequiredViewAsType(source, R.id.camera_config_ssd, "field 'mCameraConfigSSDWidget'", CameraConfigSSDWidget.class);
  }

  /**
   * Empty, so the holder's fields keep their views after unbind.
   */
  @Override
  public void unbind() {
  }
}
