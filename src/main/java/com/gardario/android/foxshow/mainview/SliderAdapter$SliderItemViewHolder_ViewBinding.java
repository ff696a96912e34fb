/*
 * Binds one slider row: finds the required TextView tv_slider_item in the row view and stores it
 * in the holder's menuItem field; unbind leaves that field as it is.
 */
package com.gardario.android.foxshow.mainview;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gardario.android.tvutalkshow.R;

public class SliderAdapter$SliderItemViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public SliderAdapter$SliderItemViewHolder_ViewBinding(SliderAdapter.SliderItemViewHolder target, View source) {
        target.menuItem = Utils.findRequiredViewAsType(source, R.id.tv_slider_item, "field 'menuItem'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
