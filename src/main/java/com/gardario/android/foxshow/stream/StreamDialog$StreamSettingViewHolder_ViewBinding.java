/*
 * Binds the stream settings layout to StreamDialog.StreamSettingViewHolder. The scroll view, the
 * title and description fields, and the post-to, privacy and type radio groups are looked up by id
 * and written into the holder's fields. Every lookup is required, so a layout missing one of these
 * ids fails at bind time with an exception naming the field or method. The apply, cancel, page and
 * type rule views all send clicks to the holder's single onClick, which tells them apart by view
 * id. unbind does nothing, so the holder keeps its view references.
 */
package com.gardario.android.foxshow.stream;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gardario.android.tvutalkshow.R;

public class StreamDialog$StreamSettingViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public StreamDialog$StreamSettingViewHolder_ViewBinding(final StreamDialog.StreamSettingViewHolder target, View source) {
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'mScrollView'", ScrollView.class);
        target.mVideoTitle = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'mVideoTitle'", EditText.class);
        target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", EditText.class);
        target.mPostTo = Utils.findRequiredViewAsType(source, R.id.post_to, "field 'mPostTo'", RadioGroup.class);
        target.mPrivacy = Utils.findRequiredViewAsType(source, R.id.privacy, "field 'mPrivacy'", RadioGroup.class);
        target.mType = Utils.findRequiredViewAsType(source, R.id.type, "field 'mType'", RadioGroup.class);
        // Each listener is a DebouncingOnClickListener, which ignores rapid repeat taps before
        // handing the view to onClick.
        Utils.findRequiredView(source, R.id.btn_setting_apply, "method 'onClick'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        Utils.findRequiredView(source, R.id.btn_setting_cancel, "method 'onClick'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        Utils.findRequiredView(source, R.id.page, "method 'onClick'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        Utils.findRequiredView(source, R.id.type_rule, "method 'onClick'").setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    public void unbind() {
    }
}
