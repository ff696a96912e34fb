/*
 * Checks CameraMenuList.showPhoneBattery, which writes the level as a percentage into the given
 * TextView and picks the text color and battery icon from the level and the charging flag. The
 * host RecorderActivity is only constructed and serves as a context, with the static
 * useNewRecorder flag switched on. The flag is reset after the test so others see its default.
 */
package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.tvutalkshow.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: the camera menu shows the phone battery by band, red when low. */
@RunWith(RobolectricTestRunner.class)
public class CameraMenuListTest {
    @After
    public void restoreScreenFlag() {
        TvuUtils.useNewRecorder = false;
    }

    @Test
    public void batteryBandsAndLowLevelInRed() {
        TvuUtils.useNewRecorder = true;
        // get() without setup() only constructs the activity; no lifecycle runs, and it is used
        // purely as a Context.
        RecorderActivity host = Robolectric.buildActivity(RecorderActivity.class).get();
        CameraMenuList menu = new CameraMenuList(host, null);
        TextView text = new TextView(host);
        ImageView icon = new ImageView(host);

        // Level 25, not charging, is expected to show "25%" in red with the icon_battery_20
        // drawable.
        menu.showPhoneBattery(25, text, icon, false);
        assertEquals("25%", text.getText().toString());
        assertEquals(host.getResources().getColor(R.color.red), text.getCurrentTextColor());
        assertEquals(R.drawable.icon_battery_20, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Level 75 while charging is expected to use the normal light_grey_2 color and the
        // icon_battery_charging_60 drawable.
        menu.showPhoneBattery(75, text, icon, true);
        assertEquals(host.getResources().getColor(R.color.light_grey_2), text.getCurrentTextColor());
        assertEquals(R.drawable.icon_battery_charging_60, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
