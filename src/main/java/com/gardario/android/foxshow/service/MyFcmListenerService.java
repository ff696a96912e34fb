/*
 * Turns an incoming FCM data message into a system notification. onMessageReceived reads the
 * "message" entry, cuts it on "}" and reads the "Data" field of the second piece through
 * TvuUtils.getJsonValue. It then hands that text to showNotification. showNotification is static,
 * so it needs no running service: it builds a tap intent that opens AppStart with the text as an
 * extra, then posts either a channel notification (Android O and later) or a builder notification
 * (older releases).
 */
package com.gardario.android.foxshow.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gardario.android.foxshow.AppStart;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    public MyFcmListenerService()
    {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.debug("MyFcmListenerService", "From: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        // Messages with only a notification part and no data map are ignored here.
        if (data.size() > 0) {
            Logger.debug("MyFcmListenerService", "Message data payload: " + remoteMessage.getData());

            String message = data.get("message");
            if (!TextUtils.isEmpty(message)) {
                // The second piece is re-closed with "}" before parsing, so "{a:1}{Data:x}" yields
                // "{a:1" and "{Data:x", and "{Data:x}" is what gets parsed; the code relies on at
                // least one "}" with text after it.
                String[] messages = message.split("\\}");

                Logger.debug("MyFcmListenerService", "Message Notification Body: " + message);
                showNotification(this, R.drawable.ic_launcher, "FCM Message", TvuUtils.getJsonValue(messages[1] + "}", "Data"));
            }
        }
    }

    public static void showNotification(Context context, int iconId, String title, String message) {
        Intent pushNotificationIntent = new Intent(context, AppStart.class);
        pushNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pushNotificationIntent.putExtra("media_mind_offline_story", message);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extra is overwritten by the newest message; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pushNotificationPendingIntent = PendingIntent.getActivity(context, 0, pushNotificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Android O and later require a notification channel, which TvuUtils sets up with high
        // importance and the default notification sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TvuUtils.showChannelNotification(context, 4099, iconId, title,
                    message, pushNotificationPendingIntent, NotificationManager.IMPORTANCE_HIGH, soundUri, false);
        } else {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pushNotificationPendingIntent);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 means each new message replaces the previous notification instead of
            // stacking.
            notificationManager.notify(1, builder.build());
        }
    }
}
