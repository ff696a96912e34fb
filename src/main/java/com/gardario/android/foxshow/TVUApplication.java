/*
 * Application subclass that sets up process-wide state. onCreate() applies preference defaults,
 * opens the CONFIGURATION preferences, sets the log level and stores the instance for
 * getAppContext(). In the main process it also probes a local service on a background thread and
 * gives that probe about half a second. If the service answers, it posts a notification and kills
 * its own process; otherwise it starts the camera SDK thread when the preference enables it.
 * attachBaseContext() installs MultiDex and the Helper before onCreate() runs.
 */
package com.gardario.android.foxshow;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.secneo.sdk.Helper;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class TVUApplication extends Application {

    private static TVUApplication instance;

    private static SharedPreferences prefs;
    private boolean tServiceRunning = false;

    /**
     * Returns the name of the running process with this pid, or null when none matches. A null
     * name fails both equalsIgnoreCase tests in onCreate().
     */
    private String processNameForPid(int pid) {
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            try {
                if (processInfo.pid == pid) {

                    return processInfo.processName;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Sends a request to loopback port 5003 with a 500 ms connect timeout. tServiceRunning becomes
     * true only on HTTP 200; a refused or timed-out connection leaves it false. Because the probe
     * runs on its own thread, showBackgroundWarning() polls for the result instead of waiting on
     * it.
     */
    private void checkTRunning() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                 HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL("http://127.0.0.1:5003/T_INFO").openConnection();
                    connection.setConnectTimeout(500);
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        tServiceRunning = true;
                        Logger.debug("TVUApplication", "checkTRunningThread: "+tServiceRunning);
                    }
                }catch (IOException e){
                    e.printStackTrace();
                }finally {
                    if(connection!=null){
                        connection.disconnect();
                    }

                }

            }
        }, "Thread-checkTRunning").start();
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * instance is assigned in onCreate(), so calling this before then dereferences null.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    private void initOsmoSDK() {
        // The preference is read once. When it is false, the thread below exits at once.
        final boolean enabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.str_key_enable_dji_pref), false);

        Logger.debug("TVUApplication", "initOsmoSDKThread: "+enabled);

        new Thread(new Runnable() {
            @Override
            public void run() {
               // Waits in 500 ms steps until READ_PHONE_STATE is granted. It then prepares a
               // Looper on this thread and registers the status manager singleton with port 20177.
               // Looper.loop() blocks, so the break runs only after that looper quits.
               while (enabled){
                   if ( ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                       try {
                           Thread.sleep(500);
                       } catch (InterruptedException e) {
                           e.printStackTrace();
                       }
                   }else {
                       Looper.prepare();

                       DjiStatusManager.getInstance().setLocalIp(null, 20177);

                       DjiStatusManager.getInstance().registerSdk();
                       Looper.loop();
                       break;
                   }

               }
            }
        }, "Thread-initOsmoSDK").start();

    }

    /**
     * Runs 51 passes (i from 0 to 50) with a 10 ms sleep each, holding onCreate() about half a
     * second while the probe's 500 ms connect timeout runs. When the probe has succeeded, it posts
     * notification id 9 and kills its own process.
     */
    private void showBackgroundWarning(){
        for (int i = 0; i <= 50 ; i++){
            try {
                if(tServiceRunning){
                    TvuUtils.sendNotification(instance, 9, R.drawable.ic_launcher, "Sorry for open TVU Anywhere", "App can't be launched because TVUMe is running in background!");
                    TvuUtils.killAppProcess(android.os.Process.myPid());
                }

                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 当程序创建的时候执行
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        Helper.install(TVUApplication.this);
    }

    /**
     * 当终止应用程序对象时调用此方法
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * 此函数在配置发生更改时被调用（即：屏幕旋转）。该方法的调用在onCreate()之后
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 系统内存不足的时候调用此方法
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before.
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences_settings, false);
        prefs = getSharedPreferences("CONFIGURATION", MODE_PRIVATE);
        // Log level 3 is used when LOG_VALUE has never been stored.
        Logger.setLogLevel(prefs.getInt("LOG_VALUE", 3));


        instance = this;

        String mainProcessName = "com.gardario.android.tvutalkshow";

        String processName= processNameForPid(android.os.Process.myPid());

        // The push process passes this outer test but does nothing further; only the main process
        // runs the probe, the warning check and the SDK setup.
        if (mainProcessName.equalsIgnoreCase(processName)||"io.rong.push".equalsIgnoreCase(processName)) {
            //判断T Service是否在运行，
            if(mainProcessName.equalsIgnoreCase(processName)){
                checkTRunning();
                showBackgroundWarning();
                initOsmoSDK();
            }
        }

    }

}
