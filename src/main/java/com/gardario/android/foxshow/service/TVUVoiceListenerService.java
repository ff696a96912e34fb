/*
 * Keeps a VoiceCallManager alive inside a foreground service. onCreate builds the manager and
 * registers the login, onStartCommand promotes the service to the foreground with notification id
 * 17, and onDestroy unregisters, releases dialing and drops the manager. The service cannot be
 * bound, asks to be restarted after it is killed, and stops itself when the app's task is removed.
 */
package com.gardario.android.foxshow.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.NotificationHelper;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;

public class TVUVoiceListenerService extends Service {

    private static final String TAG = "TVUVoiceListenerService";

    /**
     * Owned by this service: created in onCreate and set back to null in onDestroy.
     */
    private VoiceCallManager voiceCallManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(TAG, "Service Starting...");
        voiceCallManager = new VoiceCallManager(this);
        voiceCallManager.registerLogin();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "Service Stopping...");
        // The check keeps a repeated onDestroy from touching a manager that has already been
        // released. Unregistering runs before releaseDialing, in reverse of setup.
        if (voiceCallManager != null) {
            voiceCallManager.unregisterLogin();
            voiceCallManager.releaseDialing();
            voiceCallManager = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            // Releases before O need no channel, so an empty Notification serves, under the same
            // id 17 as the O path.
            startForeground(17, new Notification());
        }
        // START_STICKY makes the system recreate the service after it is killed; onCreate then
        // builds a fresh manager, and onStartCommand may get a null intent.
        return START_STICKY;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForegroundNotification() {
        String channelId = "TVUNotification_17";
        String channelName = "AppNotification";
        // The lowest channel importance, so the required foreground notification stays as
        // unobtrusive as possible.
        int importance = NotificationManager.IMPORTANCE_NONE;

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not duplicate it, so repeated start commands
        // are harmless.
        manager.createNotificationChannel(notificationChannel);

        Notification notification = NotificationHelper.createNotificationBuilder(
                this,
                channelId,
                getString(R.string.str_foreground_service_title),
                null,
                R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true).build();
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(17, notification);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away ends the service, which then runs onDestroy and its cleanup.
        stopSelf();
    }
}
