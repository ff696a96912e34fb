/*
 * Checks SavePowerPopView. Tapping the preview button hides the preview and closes the popup.
 * Reopening the popup and tapping the dim button turns the preview back on and lowers the
 * brightness. The static TvuUtils flags serve as both the starting state and the observed result,
 * and the listener records its calls in order.
 */
package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.tvutalkshow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J15: the power-saving popup hides the preview or dims the screen and tells the recorder. */
@RunWith(RobolectricTestRunner.class)
public class SavePowerPopViewTest {
    @Test
    public void hidesPreviewThenDimsTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anchor is made the content view, so the popup is shown from a view attached to a
        // window.
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        // Both flags start true, so each tap's effect shows as a change.
        TvuUtils.previewVisible = true;
        TvuUtils.normalBrightness = true;
        List<String> told = new ArrayList<>();
        SavePowerPopView popView = new SavePowerPopView(activity);
        popView.setListener(new SavePowerPopView.SavePowerListener() {
            @Override
            public void onPreviewChanged(boolean visibility) {
                told.add("preview " + visibility);
            }

            @Override
            public void onAdjustLightChanged(boolean normalBrightness) {
                told.add("normal light " + normalBrightness);
            }
        });

        popView.showSavePowerView(anchor, true);
        assertTrue(popView.isSavePowerViewShowing());
        View content = popView.getSavePowerPopup().getContentView();
        // One tap sets the preview flag false, dismisses the popup and reports "preview false" to
        // the listener.
        content.findViewById(R.id.img_show_preview).performClick();
        assertFalse(TvuUtils.previewVisible);
        assertFalse(popView.isSavePowerViewShowing());

        // Shown again where it was, dimming brings the preview back (a later tap: the
        // bindings' click debouncing is released once the main looper runs).
        shadowOf(Looper.getMainLooper()).idle();
        // The no-argument overload reuses the earlier anchor.
        popView.showSavePowerView();
        assertTrue(popView.isSavePowerViewShowing());
        popView.getSavePowerPopup().getContentView().findViewById(R.id.img_adjust_light).performClick();
        // Dimming brings previewVisible back to true without a listener call: the final list holds
        // only two entries.
        assertTrue(TvuUtils.previewVisible);
        assertFalse(TvuUtils.normalBrightness);
        // The exact order checks that each tap reported once and that nothing else was reported.
        assertEquals("[preview false, normal light false]", told.toString());
    }
}
