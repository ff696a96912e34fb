/*
 * Manages a power-saving popup with two ShadowImageView buttons: one toggles the preview on and
 * off, the other toggles dimmed screen brightness. The state lives in the static
 * TvuUtils.previewVisible and TvuUtils.normalBrightness flags, and each change is reported to an
 * optional SavePowerListener. A centered tip popup stays up while the preview is hidden.
 * ButterKnife binds the buttons and their click routing in the constructor, and the context is
 * cast to Activity in several places, so it must be one.
 */
package com.gardario.android.foxshow.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

public final class SavePowerPopView {
    /**
     * Assigned during ButterKnife.bind in the constructor.
     */
    ShadowImageView showPreviewImageView, adjustLightImageView;
    private SavePowerListener listener;
    private Context context;
    private View rootView;
    private PopupWindow savePowerPopup, tipPopup;
    private View lastParentView;
    private boolean lastCenterPoint;

    public SavePowerPopView(final Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated once and reused as the content of every popup shown.
        rootView = inflater.inflate(R.layout.save_power_layout, null, false);
        ButterKnife.bind(this, rootView);
    }

    public PopupWindow getSavePowerPopup() {
        return savePowerPopup;
    }

    public void showSavePowerView(View parentView, boolean centerPoint) {
        Logger.debug("SavePowerPopView", "showSavePowerView: ");
        lastParentView = parentView;
        lastCenterPoint = centerPoint;
        // A new PopupWindow is built on each call; the last parent and placement are kept so the
        // no-argument overload can show it again.
        PopupWindow mPopupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setContentView(rootView);
        mPopupWindow.setFocusable(false);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
        // Placed 40 dp in from the end edge; the vertical offset is a quarter of the parent's
        // height when centerPoint is set, otherwise its full height, e.g. 200 or 800 px for an 800
        // px parent.
        mPopupWindow.showAtLocation(parentView, Gravity.END, DensityUtil.dpToPx(context, 40), centerPoint ? parentView.getHeight() / 4 : parentView.getHeight());
        savePowerPopup = mPopupWindow;
    }

    // Shows the view again where it was last shown; does nothing before the first showing.
    public void showSavePowerView() {
        if (lastParentView != null) {
            showSavePowerView(lastParentView, lastCenterPoint);
        }
    }

    public void setSavePowerPopup(PopupWindow popup) {
        this.savePowerPopup = popup;
    }

    public void setListener(SavePowerListener listener) {
        this.listener = listener;
    }

    public void dismissTipPopup() {
        if (null != tipPopup && tipPopup.isShowing()) {
            tipPopup.dismiss();
            tipPopup = null;
        }
    }

    public void hideSavePowerView() {
        Logger.debug("SavePowerPopView", "hideSavePowerView: ");
        if (isSavePowerViewShowing()) {
            savePowerPopup.dismiss();
            // Clearing the reference makes isSavePowerViewShowing return false until the next
            // show.
            savePowerPopup = null;
        }
    }

    public boolean isSavePowerViewShowing() {
        return null != savePowerPopup && savePowerPopup.isShowing();
    }

    public void showTipPopup() {
        tipPopup = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout buttonLayout = new LinearLayout(context);
        TextView popTextView = new TextView(context);
        popTextView.setText(R.string.str_save_battery_power_tip);
        popTextView.setTextSize(14);
        buttonLayout.addView(popTextView);
        tipPopup.setContentView(buttonLayout);
        tipPopup.setFocusable(false);
        tipPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Neither outside-touchable nor focusable, so it stays until dismissTipPopup runs.
        tipPopup.setOutsideTouchable(false);
        tipPopup.setIgnoreCheekPress();
        tipPopup.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void onClick(View view) {
        AnalyticsTracker.getInstance().logClick(view.getId());
        switch (view.getId()) {
            case R.id.img_show_preview:
                // Toggling the preview also restores normal brightness, so hiding the preview does
                // not leave the screen dimmed.
                TvuUtils.previewVisible = !TvuUtils.previewVisible;
                TvuUtils.normalBrightness = true;
                TvuUtils.restoreScreenBrightness((Activity) context);
                showPreviewImageView.setImageResource(TvuUtils.previewVisible ? R.drawable.icon_visibility_on : R.drawable.icon_visibility_off);
                if (null != listener)
                    listener.onPreviewChanged(TvuUtils.previewVisible);
                hideSavePowerView();
                if (!TvuUtils.previewVisible) {
                    // The tip stays up while the preview is hidden.
                    showTipPopup();
                    return;
                }
                // A visible preview falls through to dismiss any tip left from hiding it.
                break;
            case R.id.img_adjust_light:
                // Changing brightness forces the preview back on and resets its icon, and the tip
                // is dismissed below since the preview is visible again.
                TvuUtils.previewVisible = true;
                TvuUtils.normalBrightness = !TvuUtils.normalBrightness;
                if (TvuUtils.normalBrightness)
                    TvuUtils.restoreScreenBrightness((Activity) context);
                else
                    TvuUtils.dimScreenBrightness((Activity) context);
                showPreviewImageView.setImageResource(R.drawable.icon_visibility_on);
                if (null != listener)
                    listener.onAdjustLightChanged(TvuUtils.normalBrightness);
                hideSavePowerView();
                break;
            default:
                // Other ids leave the tip popup as it is.
                return;
        }
        dismissTipPopup();
    }

    public interface SavePowerListener {
        void onPreviewChanged(boolean visibility);

        void onAdjustLightChanged(boolean normalBrightness);
    }
}
