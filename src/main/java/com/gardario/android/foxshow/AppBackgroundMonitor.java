/*
 * Shows a launcher notification and runs a once-per-second timer that stamps the current time into
 * the CONFIGURATION preferences while the recorder activity reports state 5 or 6. startMonitoring
 * and stopMonitoring share one Timer field. BackgroundCheckTask runs on that timer's thread and
 * reads a static state from RecorderActivity or OldRecorderActivity, chosen by
 * TvuUtils.useNewRecorder. The static helpers need no instance.
 */
package com.gardario.android.foxshow;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.gardario.android.foxshow.util.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppBackgroundMonitor {
	private final static String TAG = "m";
	
	private Timer backgroundTimer;
	private SharedPreferences preferences;
	
	public AppBackgroundMonitor(Context context) {
		// Private preferences file opened by name; the timer task writes RESTART_DELAYED_TIME into
		// it.
		preferences = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
	}
	
	public static void showNotification(Context context, String title, String text, int smallIconId) {
		
		// The intent targets the caller's own class with MAIN/LAUNCHER, so context should be the
		// component a tap is meant to reopen.
		Intent notificationIntent = new Intent(context, context.getClass());
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
		// updates it in place.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		// Both branches use id 4097; in the pre-O branch, posting again with it replaces the
		// earlier notification instead of adding another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//Create Channel for android O
			TvuUtils.showChannelNotification(
					context,
					4097,
					smallIconId,
					title,
					text,
					contentIntent,
					NotificationManager.IMPORTANCE_HIGH,
					sound,
					false);
		} else {
			NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			android.app.Notification.Builder builder = new android.app.Notification.Builder(context.getApplicationContext());
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(smallIconId);
			builder.setWhen(System.currentTimeMillis());
			builder.setSound(sound);
			
			// The notification dismisses itself when tapped.
			builder.setAutoCancel(true);
			android.app.Notification notification = builder.build();
			
			mNotificationManager.notify(4097, notification);
		}	
		
	}
	
	public static boolean isAppInBackground(final Context context) {
	    // The last matching process decides; no matching process means not in background
	    boolean isInBackground = false;
	    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
	    // Any importance other than IMPORTANCE_FOREGROUND, such as visible or service, counts as
	    // background here.
	    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
	        if (processInfo.processName.equals(context.getPackageName())) {
	            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	                isInBackground = false;
	            } else {
	                isInBackground = true;
	            }
	        }
	    }
	        return isInBackground;
	    }
	
	public void stopMonitoring() {
		if(backgroundTimer != null) {
			backgroundTimer.cancel();
			// Nulling the field lets startMonitoring build a fresh Timer, because a cancelled
			// Timer accepts no new tasks.
			backgroundTimer = null;
			Logger.debug(TAG, "wait checkAppIsBackground timer done!");
		}
	}
	
	public void startMonitoring() {
		// A second call while a timer exists does nothing; the first check runs at once, then
		// every 1000 ms.
		if (backgroundTimer == null) {
			backgroundTimer = new Timer("Timer-checkAppIsBackground");
			backgroundTimer.schedule(new BackgroundCheckTask(), 0, 1000);
		}
	}
	
	private class BackgroundCheckTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the timer's own thread, so the lowered priority does not affect the caller.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// Record the time once the recorder activity has reached state 5 or 6
			if(TvuUtils.useNewRecorder) {
				// The timestamp is rewritten on every tick while the state holds, so it ends up as
				// the last second that state was seen; apply writes asynchronously.
				if(RecorderActivity.activityState == 5 ||
						RecorderActivity.activityState == 6) {
					preferences.edit().putLong("RESTART_DELAYED_TIME",
							System.currentTimeMillis()).apply();
				}
			} else {
				if(OldRecorderActivity.lifecycleState == 5 ||
						OldRecorderActivity.lifecycleState == 6) {
					preferences.edit().putLong("RESTART_DELAYED_TIME",
							System.currentTimeMillis()).apply();
				}
			}
		}		
	}
}
