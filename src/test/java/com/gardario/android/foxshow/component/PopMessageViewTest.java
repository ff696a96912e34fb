/*
 * Checks PopMessageView on an old-recorder host. A resource message shows in white, and a message
 * with a level shows in red. The banner hides itself once the level's count of seconds runs out,
 * through a timer whose work reaches the main looper.
 */
package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.tvutalkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J15: the message banner shows a resource text in white, a warning in red, and hides after its level in seconds. */
@RunWith(RobolectricTestRunner.class)
public class PopMessageViewTest {
    @Test
    public void showsByLevelAndHidesWhenTheLevelRunsOut() throws Exception {
        // The flag is static; it is set to false before the OldRecorderActivity host is
        // constructed.
        TvuUtils.useNewRecorder = false;
        OldRecorderActivity host = Robolectric.buildActivity(OldRecorderActivity.class).get();
        PopMessageView banner = new PopMessageView(host, null);
        TextView text = banner.findViewById(android.R.id.message);

        // The first banner shows at once and starts its timer.
        banner.showMessageRes(R.string.stream_login_alert);
        assertTrue(banner.isShowing());
        assertEquals(host.getString(R.string.stream_login_alert), text.getText().toString());
        assertEquals(host.getResources().getColor(R.color.white), text.getCurrentTextColor());

        Thread.sleep(200); // the first banner's timer has ticked: a tick racing the next show would skip its count
        // Level 1 should hide the banner after about one second.
        banner.showMessageWithLevel("Low storage", 1);
        assertEquals(host.getResources().getColor(R.color.red), text.getCurrentTextColor());
        // Polls for up to 250 × 20 ms, about five seconds, idling the looper so the hide posted by
        // the timer can run.
        for (int i = 0; i < 250 && banner.isShowing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(banner.isShowing());
    }
}
