/*
 * Binds the two ShadowImageView fields of a SavePowerPopView from its inflated layout and routes
 * clicks on both to its onClick. findRequiredView fails with the given description if either id is
 * missing from the layout, and DebouncingOnClickListener ignores repeat clicks that arrive before
 * the previous one has been handled.
 */
package com.gardario.android.foxshow.component;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gardario.android.tvutalkshow.R;

public final class SavePowerPopView_ViewBinding implements Unbinder {
    @UiThread
    public SavePowerPopView_ViewBinding(final SavePowerPopView target, View source) {
        // The description names the field and method so a missing view can be traced to its
        // binding.
        View view = Utils.findRequiredView(source, R.id.img_show_preview, "field 'showPreviewImageView' and method 'onClick'");
        target.showPreviewImageView = Utils.castView(view, R.id.img_show_preview, "field 'showPreviewImageView'", ShadowImageView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.img_adjust_light, "field 'adjustLightImageView' and method 'onClick'");
        target.adjustLightImageView = Utils.castView(view, R.id.img_adjust_light, "field 'adjustLightImageView'", ShadowImageView.class);
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    public void unbind() {
    }
}
