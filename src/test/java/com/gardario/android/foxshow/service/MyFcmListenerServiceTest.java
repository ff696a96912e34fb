/*
 * Delivers two push messages to MyFcmListenerService and reads back the notification they leave,
 * through Robolectric's NotificationManager shadow. Firing the notification's content intent then
 * shows which activity starts and which story it carries.
 */
package com.gardario.android.foxshow.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gardario.android.foxshow.AppStart;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push message's "Data" becomes a notification that opens the app with it as the offline story. */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    /**
     * The payload is two JSON objects in a row, the Type object first and the Data object second.
     * The manager is returned so the caller can look up what was posted.
     */
    private static NotificationManager receive(MyFcmListenerService service, String message) {
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("message", message).build());
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void tapOnTheNotificationOpensTheAppWithTheLatestMessagesStory() throws Exception {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();

        receive(service, "{\"Type\":\"story\"}{\"Data\":\"Evening show\"}");
        NotificationManager manager = receive(service, "{\"Type\":\"story\"}{\"Data\":\"Late news\"}");

        // Both messages are posted under id 4099, so this lookup must give the second one.
        Notification shown = shadowOf(manager).getNotification(4099);
        assertEquals("Late news", shadowOf(shown).getContentText().toString());
        // Fires the PendingIntent; Robolectric records the resulting activity start on the
        // application.
        shown.contentIntent.send();
        Intent open = shadowOf(service.getApplication()).getNextStartedActivity();
        assertEquals(AppStart.class.getName(), open.getComponent().getClassName());
        assertEquals("Late news", open.getStringExtra("media_mind_offline_story"));
    }
}
