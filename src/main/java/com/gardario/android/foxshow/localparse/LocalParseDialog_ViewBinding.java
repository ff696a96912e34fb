/*
 * Connects LocalParseDialog to its layout: the source list, a constraint Group, and two icon and
 * label pairs, one for picture in picture and one for switching camera. All four clickable views
 * call the same onViewClicked with the tapped view, so the dialog tells them apart by id.
 */
package com.gardario.android.foxshow.localparse;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gardario.android.tvutalkshow.R;

public class LocalParseDialog_ViewBinding implements Unbinder {
  
  @UiThread
  public LocalParseDialog_ViewBinding(final LocalParseDialog target,
        View source) {
    // Required lookups fail in the constructor when an id is missing, instead of leaving the
    // dialog with null fields.
    target.mMultiSourceList = Utils.findRequiredViewAsType(source, R.id.multi_source_list, "field 'mMultiSourceList'", RecyclerView.class);
    // A constraint Group lets the dialog show or hide several views with one visibility change.
    target.mGroup = Utils.findRequiredViewAsType(source, R.id.group, "field 'mGroup'", Group.class);
    // Reused for each clickable view, since both the cast field and its listener need the raw
    // view.
    View view;
    view = Utils.findRequiredView(source, R.id.img_picture_in_picture, "field 'mPipView' and method 'onViewClicked'");
    target.mPipView = Utils.castView(view, R.id.img_picture_in_picture, "field 'mPipView'", AppCompatImageView.class);
    // Debounced, so a burst of taps on one view reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.text_pip_title, "field 'mPipText' and method 'onViewClicked'");
    target.mPipText = Utils.castView(view, R.id.text_pip_title, "field 'mPipText'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_switch_camera, "field 'img_switch_camera' and method 'onViewClicked'");
    target.img_switch_camera = Utils.castView(view, R.id.img_switch_camera, "field 'img_switch_camera'", AppCompatImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.str_switch_camera_title, "field 'str_switch_camera_title' and method 'onViewClicked'");
    target.str_switch_camera_title = Utils.castView(view, R.id.str_switch_camera_title, "field 'str_switch_camera_title'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  /**
   * Empty, so the bound fields and click listeners remain after unbind.
   */
  @Override
  public void unbind() {
  }
}
