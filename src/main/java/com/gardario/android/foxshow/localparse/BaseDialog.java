/*
 * A base dialog that inflates a subclass layout, binds its views, and sizes and centers its
 * window. In landscape the height comes from the difference of the recorder's portrait preview
 * mask sizes and the width from the screen; in portrait both come from dimension resources.
 * onCreate computes the size before applying it, so subclasses only supply getLayoutId.
 */
package com.gardario.android.foxshow.localparse;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

public abstract class BaseDialog extends Dialog {

    public View contentView;
    public Context context;
    public int windowHeight;
    public int windowWidth;
    public int densityDpi;
    public Gson gson;

    abstract int getLayoutId();

    public BaseDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected void adjustSize() {
        //获取dialogWindow矩形区域的高度和宽度
        //取出设备对象 获取屏幕宽
        WindowManager m = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        m.getDefaultDisplay().getMetrics(dm);
        // In landscape both values are scaled to four fifths with truncating integer division: a
        // 1920-pixel-wide screen gives width 1536, and mask sizes 1080 and 600 give height (1080 -
        // 600) * 4 / 5 = 384.
        if (TvuUtils.isLandscape) {
            // The mask sizes are read from whichever recorder activity TvuUtils.useNewRecorder
            // selects.
            int m1 = TvuUtils.useNewRecorder ? RecorderActivity.portraitPreviewMaskHeight : OldRecorderActivity.portraitPreviewMaskHeight;
            int m2 = TvuUtils.useNewRecorder ? RecorderActivity.portraitPreviewMaskWidth : OldRecorderActivity.portraitPreviewMaskWidth;
            windowHeight = ((m1 - m2) * 4 / 5);
            windowWidth = dm.widthPixels * 4 / 5;
        } else {
            windowWidth = (int) context.getResources().getDimension(R.dimen.external_source_dialog_width);
            windowHeight = (int) context.getResources().getDimension(R.dimen.external_source_dialog_height);
        }
        // densityDpi is only logged here and stays available to subclasses.
        densityDpi = dm.densityDpi;
        Logger.debug("multiSource", "dp = " + densityDpi);
    }

    protected void applyWindowLayout() {
        Window window = getWindow();
        //此处可以设置dialog显示的位置
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = windowHeight;
        params.width = windowWidth;
        window.setAttributes(params);
        // Immersive full-screen flags keep the dialog from bringing back the status and navigation
        // bars.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(context).inflate(getLayoutId(), null);
        gson = new Gson();
        setContentView(contentView);
        // Binding must follow inflation because it looks up views in contentView.
        ButterKnife.bind(this, contentView);
        // adjustSize fills windowWidth and windowHeight, which applyWindowLayout then writes to
        // the window.
        adjustSize();
        applyWindowLayout();
    }


}
