/*
 * Binds the main stream layout to StreamDialog.StreamViewHolder. The expandable list, the Go
 * button and the stream layout are required views written into the holder's fields. Go and the
 * stream layout also forward debounced clicks to the holder's onClick, which acts only on the Go
 * id. unbind is empty, so the holder keeps its references.
 */
package com.gardario.android.foxshow.stream;

import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gardario.android.tvutalkshow.R;

public class StreamDialog$StreamViewHolder_ViewBinding implements Unbinder {
    @UiThread
    public StreamDialog$StreamViewHolder_ViewBinding(final StreamDialog.StreamViewHolder target, View source) {
        target.mExpandableListView = Utils.findRequiredViewAsType(source, R.id.stream_content, "field 'mExpandableListView'", ExpandableListView.class);
        // One lookup serves both the field and the click listener, and castView then checks that
        // the view is a Button.
        View goView = Utils.findRequiredView(source, R.id.go, "field 'btnGo' and method 'onClick'");
        target.btnGo = Utils.castView(goView, R.id.go, "field 'btnGo'", Button.class);
        goView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        View streamLayoutView = Utils.findRequiredView(source, R.id.stream_layout, "field 'mStreamLayout' and method 'onClick'");
        target.mStreamLayout = Utils.castView(streamLayoutView, R.id.stream_layout, "field 'mStreamLayout'", RelativeLayout.class);
        streamLayoutView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    public void unbind() {
    }
}
