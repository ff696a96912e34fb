/*
 * Shows an image file in a focusable popup window centred over the activity. The popup closes
 * after a few seconds, on a tap when click-to-close is set, or when dismiss is called. The
 * constructor builds the popup through initPopup. showPopup decodes the file, shows the window and
 * starts a one-second Timer, whose task counts ticks and dismisses on the UI thread. Dismissing
 * resets the count, and the window's dismiss listener cancels the Timer, so the next showPopup
 * starts a fresh one. Several calls cast the context to Activity, so it must be one.
 */
package com.gardario.android.foxshow.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.util.Timer;
import java.util.TimerTask;

public class ImagePopup extends ImageView {
    private static final String TAG = ImagePopup.class.getSimpleName();

    private ImageView popupImageView;
    private PopupWindow popupWindow;
    private Timer hideTimer;

    private int windowHeight = 0;
    private int windowWidth = 0;
    private int windowBgColor = android.R.color.transparent;

    private boolean imageOnClickClose = true;
    /**
     * Ticks counted by HidePopupTask; showPopup and dismiss set it back to 0.
     */
    private int elapsedSeconds = 0;

    private class HidePopupTask extends TimerTask {

        @Override
        public void run() {
            elapsedSeconds++;
            // The first tick runs at once (delay 0). Ticks at 0, 1, 2, 3 and 4 seconds bring the
            // count to 5, so the popup closes about four seconds after showPopup.
            if (elapsedSeconds >= 5) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
            }

        }
    }

    private void cancelPopupTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
            Logger.debug(TAG, "cancelPopupTimer: wait Timer done sucessfully!");
        }
    }

    private void startPopupTimer() {
        // A running Timer is reused, so calling showPopup while the popup is shown only restarts
        // the count and extends the display.
        if (hideTimer == null) {
            hideTimer = new Timer("Timer-hidePopup");
            hideTimer.schedule(new HidePopupTask(), 0, 1000);
        }
    }


    public void dismiss() {
        elapsedSeconds = 0;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public void showPopup(String path) {
        Logger.debug(TAG, "showImagePopup: " + path);
        elapsedSeconds = 0;
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, which leaves
        // the image view empty.
        popupImageView.setImageBitmap(BitmapFactory.decodeFile(path));
        popupWindow.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        startPopupTimer();
    }

    /**
     * The constructor already runs this, so the size and click-to-close setters only take effect
     * if initPopup is called again after them.
     */
    public void initPopup() {
        popupImageView = new ImageView(getContext());
        popupImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (isImageOnClickClose()) {
            popupImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
        // Without a size set, the window takes a third of the display in each direction; for
        // example, 360×640 on a 1080×1920 display.
        if (windowWidth == 0 || windowHeight == 0) {
            DisplayMetrics m = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay()
                    .getMetrics(m);
            Logger.debug(TAG, "Phone Height-->" + m.heightPixels);
            Logger.debug(TAG, "Phone Width-->" + m.widthPixels);
            windowHeight = m.heightPixels / 3;
            windowWidth = m.widthPixels / 3;
        }
        popupWindow = new PopupWindow(popupImageView, windowWidth, windowHeight, true);
        popupWindow.setAnimationStyle(R.style.ImagePopupAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cancelPopupTimer();
            }
        });
    }

    public boolean isImageOnClickClose() {
        return imageOnClickClose;
    }

    public int getWindowBgColor() {
        return windowBgColor;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setImageOnClickClose(boolean imageOnClickClose) {
        this.imageOnClickClose = imageOnClickClose;
    }

    public void setWindowBgColor(int windowBgColor) {
        this.windowBgColor = windowBgColor;
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    public void setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
    }

    public ImagePopup(Context context) {
        this(context, null);
    }

    public ImagePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPopup();
    }

}
