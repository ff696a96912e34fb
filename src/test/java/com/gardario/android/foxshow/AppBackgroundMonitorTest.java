/*
 * Covers two things the background monitor does. With the recorder in state 5 and the new recorder
 * in use, its monitoring writes the current time under RESTART_DELAYED_TIME in the CONFIGURATION
 * prefs. Its static showNotification posts notification 4097, whose tap intent opens the calling
 * activity as a launcher start. Both tests touch static recorder state, so the After method resets
 * it.
 */
package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gardario.android.tvutalkshow.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** While the recorder is in state 5 or 6 the monitor keeps the restart time; its notification reopens the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppBackgroundMonitorTest {

    private final AppBackgroundMonitor monitor = new AppBackgroundMonitor(RuntimeEnvironment.getApplication());

    @After
    public void stop() {
        monitor.stopMonitoring();
        // activityState is static, so leaving 5 behind would make later tests see a running
        // recorder.
        RecorderActivity.activityState = 0;
    }

    @Test
    public void runningRecorderKeepsTheRestartTime() throws InterruptedException {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        // Removing the key first lets the wait below stop on the monitor's own write rather than
        // on a value left by an earlier run.
        prefs.edit().remove("RESTART_DELAYED_TIME").commit();
        TvuUtils.useNewRecorder = true;
        RecorderActivity.activityState = 5;
        long before = System.currentTimeMillis();

        monitor.startMonitoring();
        // The monitor writes from its own thread, so this polls up to 100 times 50 ms, about 5 s.
        for (int i = 0; i < 100 && !prefs.contains("RESTART_DELAYED_TIME"); i++) {
            Thread.sleep(50);
        }

        assertTrue(prefs.getLong("RESTART_DELAYED_TIME", 0) >= before);
    }

    @Test
    public void notificationReopensTheCallingScreen() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        AppBackgroundMonitor.showNotification(screen, "Recording", "still running", R.drawable.ic_launcher);

        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(4097);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
