/*
 * Builds the bottom settings menu on a bare Activity, hands the BottomSettingPanel its PopupWindow
 * and shows it, then clicks Stream while signed out and then About. The popup is set before the
 * clicks because About is expected to dismiss it. StreamManager is initialised and the session
 * cleared first, so Stream meets the signed-out case.
 */
package com.gardario.android.foxshow.bottomPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.tvutalkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J12/J3: the settings popup refuses streaming when signed out and shows the About view. */
@RunWith(RobolectricTestRunner.class)
public class BottomSettingPanelTest {
    @Test
    public void streamNeedsSignInAndAboutShowsThePeerId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        activity.setContentView(anchor);
        StreamManager.getInstance().init(activity);
        SessionManager.clearSession();
        View menu = LayoutInflater.from(activity).inflate(R.layout.main_bottom_setting_menu, null);
        BottomSettingPanel panel = new BottomSettingPanel(activity, menu);
        PopupWindow popup = new PopupWindow(menu, 400, 400);
        panel.setPopupWindow(popup);
        // The popup must be showing, or the isShowing checks below would prove nothing.
        popup.showAtLocation(anchor, 0, 0, 0);

        menu.findViewById(R.id.text_stream).performClick();
        // Runs the posted main-thread work, so the toast exists before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.stream_login_alert), ShadowToast.getTextOfLatestToast());
        // Refusing to stream leaves the popup open.
        assertTrue(popup.isShowing());

        menu.findViewById(R.id.bottom_setting_about).performClick();
        assertFalse(popup.isShowing());
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The About dialog labels the engine's peer id with "PID: ".
        assertEquals("PID: " + TVUEngine.getInstance().native_get_peerID(),
                ((TextView) about.findViewById(R.id.pid_info)).getText().toString());
    }
}
