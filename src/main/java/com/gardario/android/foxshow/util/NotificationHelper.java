/*
 * Posts status-bar notifications. The show methods chain down to postNotification.
 * showNotification fills in the priority and the default notification sound,
 * showNotificationWithId derives a per-id channel, and showNotificationWithChannel builds the base
 * builder. postNotification then applies defaults, creates the channel on API 26+ and posts.
 * showRecorderNotification checks whether the listener service is running and whether the app is
 * in the background to choose which intent to open, or whether to post at all.
 */
package com.gardario.android.foxshow.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.gardario.android.foxshow.AppBackgroundMonitor;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.service.TVUVoiceListenerService;

public final class NotificationHelper {
    /**
     * Uses the package's launcher intent, so tapping the notification opens the app's main entry
     * activity.
     */
    public static Intent getLaunchIntent(Context context, boolean forceNotificationChannel) {
        return withNewTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), forceNotificationChannel);
    }

    private static Intent withNewTask(Intent intent, boolean forceNotificationChannel) {
        // The boolean only decides whether FLAG_ACTIVITY_NEW_TASK is added; it does not touch any
        // notification channel.
        return forceNotificationChannel ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent;
    }

    /**
     * Builds an implicit intent that is resolved by its action string alone.
     */
    public static Intent intentForAction(String action, boolean forceNotificationChannel) {
        return withNewTask(new Intent(action), forceNotificationChannel);
    }

    public static NotificationCompat.Builder createNotificationBuilder(Context context, String channelId, String title, String contentText, int smallIcon) {
        return new NotificationCompat.Builder(context, channelId).setSmallIcon(smallIcon).setContentTitle(title).setContentText(contentText);
    }

    public static void postNotification(
            Context paramContext,
            PendingIntent intent,
            NotificationCompat.Builder builder,
            String channelId, String channelName, String channelDescription,
            String message, int notificationId, int priority, boolean bigText, Uri sound) {
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        NotificationManager manager = (NotificationManager) paramContext.getSystemService("notification");
        if (bigText) {
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            // setBuilder attaches the big-text style to the builder, so the expanded view shows
            // the full message.
            textStyle.bigText(message).setBuilder(builder);
        }
        // -1 is DEFAULT_ALL: the default sound, vibration and lights.
        builder.setDefaults(-1);
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        if (intent != null) builder.setContentIntent(intent);
        if (sound != null) builder.setSound(sound);
        // From API 26 the priority value is used as the channel importance, and the channel's own
        // settings govern sound; earlier releases take it as the builder priority instead.
        // Re-creating a channel with an existing id only updates its name and description.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel chan = new NotificationChannel(channelId, channelName, priority);
            chan.setDescription(channelDescription);
            manager.createNotificationChannel(chan);
        } else {
            builder.setPriority(priority);
        }
        Notification notification = builder.build();
        // Posting again with the same notificationId replaces the earlier notification instead of
        // adding a new one.
        manager.notify(notificationId, notification);
    }

    public static void showNotification(Context context, PendingIntent pendingIntent, String title, String message, int id, int smallIcon) {
        // 4 is IMPORTANCE_HIGH for channels and 1 is PRIORITY_HIGH for the builder, so both paths
        // ask for high priority; big text is off.
        showNotificationWithId(context, pendingIntent, title, message, id, smallIcon, Build.VERSION.SDK_INT >= 26 ? 4 : 1, false, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    public static void showNotificationWithId(
            Context paramContext,
            PendingIntent intent,
            String title, String message, int id, int smallIcon,
            int priority, boolean bigText, Uri sound) {
        String channelName = "TVUNotification";
        String channelDescription = "TVUNotification";
        // Each id gets its own channel: for example, id 3 uses channel "TVUNotification_3", while
        // all channels share the same display name.
        String channelId = "TVUNotification_" + String.valueOf(id);
        showNotificationWithChannel(paramContext, intent, channelId, channelName, channelDescription, title, message, id, smallIcon, priority, bigText, sound);
    }

    public static void showNotificationWithChannel(
            Context paramContext,
            PendingIntent intent, String channelId, String channelName, String channelDescription, String title,
            String message, int notificationId, int smallIcon, int priority, boolean bigText, Uri sound) {
        postNotification(paramContext, intent, createNotificationBuilder(paramContext, channelId, title, message, smallIcon), channelId, channelName, channelDescription, message, notificationId, priority, bigText, sound);
    }

    public static void showRecorderNotification(Context paramContext, String title, String message, int id, int icon) {
        Intent launchIntent;
        // Three cases: with the service running, the launcher intent opens in a new task. With the
        // service stopped and the app in the foreground, the recorder action intent opens. With
        // the service stopped and the app in the background, nothing is posted.
        if (!TvuUtils.isServiceRunning(paramContext, TVUVoiceListenerService.class.getName())) {
            if (!AppBackgroundMonitor.isAppInBackground(paramContext)) {
                launchIntent = NotificationHelper.intentForAction("android.intent.action.FOX_RECORDERACTIVITY", false);
            } else {
                return;
            }
        } else {
            launchIntent = NotificationHelper.getLaunchIntent(paramContext, true);
        }

        // With request code 0, every call targets the same PendingIntent slot, and
        // FLAG_CANCEL_CURRENT cancels the earlier one so the newest intent is used.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        PendingIntent launchPendingIntent = PendingIntent.getActivity(paramContext, 0, launchIntent, flags);
        NotificationHelper.showNotification(paramContext, launchPendingIntent, title, message, id, icon);
    }
}
