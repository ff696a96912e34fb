/*
 * Builds a recorder screen through RecorderHost and clicks the buttons of its bottom control bar.
 * The test checks menu visibility, the settings popup, the activities the buttons start, the
 * flashlight and object-tracking icons, and the five-second auto-close. Because the tracking
 * button flips the static objectTrackingOn flag, @After resets it before releasing the host, so a
 * failed test can't leave tracking on for the next one.
 */
package com.gardario.android.foxshow.bottomPanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.settings.SettingsInfoActivity;
import com.gardario.android.foxshow.settings.TVUUploadActivity;
import com.gardario.android.tvutalkshow.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: the recorder's bottom bar buttons lead on and toggle; the menu and the settings popup close after 5 s. */
@RunWith(RobolectricTestRunner.class)
public class BottomPanelControllerTest {
    private RecorderActivity host;
    private View bar;

    @After
    public void release() {
        TvuUtils.objectTrackingOn = false;
        RecorderHost.release(host);
    }

    /**
     * Clicks the button inside the bar and returns it, so icon() can read which drawable it now
     * shows.
     */
    private View click(int id) {
        View button = bar.findViewById(id);
        button.performClick();
        return button;
    }

    private static int icon(View button) {
        // Robolectric records which resource a drawable was created from, so the assertions
        // compare resource ids rather than images.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonsLeadOnToggleAndCloseAfterFiveSeconds() {
        host = RecorderHost.create();
        host.setMenuMode(0); // menu mode 1 has no flashlight
        bar = host.findViewById(R.id.main_bottom_control_menu);
        View menu = bar.findViewById(R.id.horizontalScrollMenu);

        // The menu starts visible: the first click hides it and the second shows it again.
        click(R.id.bottom_menu_control);
        assertEquals(View.GONE, menu.getVisibility());
        click(R.id.bottom_menu_control);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(R.id.imgSetting);
        // Robolectric keeps the last popup shown. This same object is checked again at the end,
        // after the settings button reopens it.
        PopupWindow popup = shadowOf(host.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.text_settings).performClick();
        assertEquals(SettingsInfoActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        click(R.id.imgUpload);
        assertEquals(TVUUploadActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // Each click on the flashlight toggles it, first to the on icon and then back to the off
        // icon.
        assertEquals(R.drawable.ic_bottom_control_flash_on_bg, icon(click(R.id.flashlight_imgview)));
        assertEquals(R.drawable.ic_bottom_control_flash_off_bg, icon(click(R.id.flashlight_imgview)));
        click(R.id.object_track_mode_on);
        assertTrue(TvuUtils.objectTrackingOn);
        // Turning tracking on also shows a message view with the open_object_tracking text.
        assertEquals(host.getString(R.string.open_object_tracking),
                ((TextView) host.getMessageView().findViewById(android.R.id.message)).getText().toString());
        assertEquals(R.drawable.ic_bottom_control_object_tracking_bg_normal, icon(click(R.id.object_track_mode_on)));
        assertFalse(TvuUtils.objectTrackingOn);

        click(R.id.imgSetting);
        // 4900 ms is just short of the five-second timeout, so the popup and menu are still there.
        // 200 ms more passes it, and both close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(popup.isShowing());
        assertEquals(View.VISIBLE, menu.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, menu.getVisibility());
    }
}
