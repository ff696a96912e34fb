/*
 * Dialog that tells the bottom panel over the event bus to hide its top info while the dialog is
 * showing and to show it again once dismissed. Each message is posted after the base call, and
 * only when the holder has an event bus.
 */
package com.gardario.android.foxshow.mediaMind;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.bottomPanel.BottomPanelMsg;

public class MediaMindDialog extends Dialog {

    public MediaMindDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (EventBusHolder.getInstance().getEventBus() != null) {
            EventBusHolder.getInstance().getEventBus().post(BottomPanelMsg.SHOW_TOP_DJI_INFO);
        }
    }

    @Override
    public void show() {
        super.show();
        if (EventBusHolder.getInstance().getEventBus() != null) {
            EventBusHolder.getInstance().getEventBus().post(BottomPanelMsg.HIDE_TOP_DJI_INFO);
        }
    }
}
