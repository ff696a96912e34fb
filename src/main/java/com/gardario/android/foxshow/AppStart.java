/*
 * Runs as the launch screen: it makes sure the basic runtime permissions are held, sets up the
 * native engine, and then forwards to the recorder or intro screen. onCreate stops the voice
 * listener service, loads both preference stores and reads the stored version and guide flags.
 * Each onResume first checks permissions; while any basic permission is missing it either asks the
 * system again or shows PermissionDialog. Once all are granted it creates directories, ensures a
 * device serial file, and configures and starts the engine. A failure in that chain leaves
 * errorDialog set, which replaces the redirect. The static permission fields carry state between
 * the activity, its permission callbacks and the nested dialog.
 */
package com.gardario.android.foxshow;

import app.chat.engine.ChatEngine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.service.TVUVoiceListenerService;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.jessyan.autosize.internal.CancelAdapt;

/**
 * Implements CancelAdapt so the screen-size adaptation library leaves this activity alone, and the
 * permissions callback interface so grant results arrive in onRequestPermissionsResult.
 */
public class AppStart extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        CancelAdapt {
    private static final String TAG = AppStart.class.getSimpleName();
    /**
     * Permissions the app cannot continue without: onResume stops here until every one of them is
     * granted.
     */
    private static final String[] basicPermissions = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * The full set sent to the system in each request; the two location permissions are asked for
     * but a denial of them never blocks start-up.
     */
    private static final String[] allPermissions = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Stays true unless a basic permission was denied with no rationale left to show. It is static
     * so the static nested dialog can read it and the value outlives a recreated activity in the
     * same process.
     */
    private static boolean permissionsGranted = true;
    /**
     * The basic permission that was last denied for good; the dialog names it and onActivityResult
     * re-checks only this one.
     */
    private static String deniedPermission;

    private SharedPreferences appPrefs;
    private SharedPreferences defaultPrefs;
    /**
     * Set by any step of initEngine that fails; onResume shows it instead of redirecting, and
     * onPause drops it once it has been on screen.
     */
    private AlertDialog errorDialog;
    private boolean showGuideInNewTheme;
    /**
     * Read from LAST_APP_VERSION, so it is 0 when the key was never stored; readTokenNameFromFile
     * and the restart delay both branch on it.
     */
    private int lastAppVersion;
    /**
     * Overwritten in onCreate by the launch intent's extra, so it can become null when that extra
     * is absent; redirectTo passes it on unchanged.
     */
    private String notificationStoryId = "";

    /**
     * Builds a modal error prompt whose only button ends the activity, so start-up never continues
     * past a failed setup step.
     */
    private AlertDialog createErrorDialog(String message) {
        AlertDialog mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.str_prompt)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppStart.this.finish();
                    }
                }).create();
        // Both flags are cleared so back or an outside tap cannot dismiss the prompt and leave the
        // user on an empty launch screen.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    /**
     * Chooses the next screen and closes this one. For example, with lastAppVersion 15 and the
     * guide flag false it opens the recorder. With lastAppVersion 0 it opens the intro and stores
     * 15 and false, so the next launch goes straight to the recorder.
     */
    private void redirectTo(Intent startIntent) {
        Intent main_intent = new Intent();

        String action = startIntent.getAction();
        Uri uri = startIntent.getData();
        Logger.debug(TAG, "redirectTo: action=" + action + ", uri=" + uri);
        // Only a VIEW intent that carries a URI is unpacked; its path and the pairCode and url
        // query values travel on as extras. Absent query keys become null extras.
        if (Intent.ACTION_VIEW.equals(action) && uri != null) {
            Logger.debug(TAG, "redirectTo: " + uri.toString() + ",scheme:" + uri.getScheme() + ",host:" + uri.getHost() + ",path:" + uri.getPath());
            main_intent.putExtra("INTENT_EXTRA_PATH", uri.getPath());
            main_intent.putExtra("INTENT_EXTRA_INFO", uri.getQueryParameter("pairCode"));
            main_intent.putExtra("INTENT_EXTRA_URL", uri.getQueryParameter("url"));
        }

        if (15 <= lastAppVersion && !showGuideInNewTheme) {
            main_intent.putExtra("media_mind_offline_story", notificationStoryId);
            // onCreate sets useNewRecorder to true before this runs, so in practice
            // RecorderActivity is chosen.
            main_intent.setClass(this, TvuUtils.useNewRecorder ? RecorderActivity.class : OldRecorderActivity.class);
        } else {
            main_intent.setClass(this, AppIntroActivity.class);
            main_intent.putExtra("start_activity_name_key", AppStart.class.getSimpleName());
            // Recording the version here is what lets the next launch skip the intro and take the
            // recorder branch.
            appPrefs
                    .edit()
                    .putInt("LAST_APP_VERSION", 15)
                    .putBoolean("SHOW_GUIDE_IN_NEW_THEME", false)
                    .apply();

            // force disable camera2 mode
            if (!appPrefs.getBoolean("TVU_DISABLE_CAMERA2", false)) {
                // TVU_DISABLE_CAMERA2 marks this reset as done, so a user who re-enables camera2
                // later keeps that choice on later trips through the intro.
                appPrefs
                        .edit()
                        .putBoolean("TVU_ENABLE_CAMERA2", false)
                        .putBoolean("TVU_DISABLE_CAMERA2", true)
                        .apply();
                defaultPrefs
                        .edit()
                        .putBoolean(getString(R.string.str_key_enable_camera2), false)
                        .apply();
            }
        }
        startActivity(main_intent);
        // Finishing keeps the launch screen out of the back stack.
        finish();
    }

    /**
     * Returns false at the first permission not granted; an empty array yields true.
     */
    private boolean hasPermissionsGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as one permission should get a rationale; an empty array yields false.
     */
    private boolean shouldShowPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false both for errors the user could resolve and for devices with no Play services;
     * only the second case is logged.
     */
    private boolean checkGooglePlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Logger.info(TAG, "This device do not support google service!");
            }
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the serial file when its content is empty or "unknown", or when serial.source is
     * missing. Otherwise it only reloads the stored source text into the settings summary.
     */
    private void ensureDeviceSerial() {
        String androidId = null, imei = null, customId = null;
        String prefix = TvuUtils.appFolderName;

        String uniqueId = TvuUtils.readFileContent(".serial");
        if (TextUtils.isEmpty(uniqueId) || "unknown".equals(uniqueId) ||
                !TvuUtils.fileExists(TvuUtils.appDirPath + "/serial.source")) {
            Logger.error(TAG, "getDeviceIMEI: unique ID is illegal or source file not exist!");
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            //method 1
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // getImei replaces getDeviceId from Android O on, so the API level picks the call.
                imei = ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? tm.getDeviceId() : tm.getImei());
            }
            // imei stays null when READ_PHONE_STATE is not granted or no id is given; the prefix is
            // added when it is written. The fallbacks below are tried in order: ANDROID_ID, then
            // MAC or build serial, then a random UUID.
            if (imei == null) {
                //method 2 if method 1 failed
                androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                if (androidId == null) {
                    //method 3 if method 2 failed
                    String macAddress;
                    int sdk_version = Build.VERSION.SDK_INT;
                    // Below M the Wi-Fi MAC is used, below O the static build serial, and from O
                    // on Build.getSerial(). Each result is also shown in the settings summary.
                    if (sdk_version < Build.VERSION_CODES.M) {
                        macAddress = TvuUtils.getMacAddress(this);
                        SettingPanelView.settingsSummary = "MAC Address: " + macAddress;
                    } else if (sdk_version < Build.VERSION_CODES.O) {
                        macAddress = Build.SERIAL;
                        SettingPanelView.settingsSummary = "Serial: " + macAddress;
                    } else {
                        macAddress = Build.getSerial();
                        SettingPanelView.settingsSummary = "Serial: " + macAddress;
                    }

                    // An empty or "unknown" hardware value falls through to a random UUID, which
                    // the write step below then uses because customId is null.
                    if (!TextUtils.isEmpty(macAddress) && !"unknown".equals(macAddress)) {
                        customId = macAddress;
                    } else {
                        // method 4 if method 3 failed
                        customId = null;
                        uniqueId = UUID.randomUUID().toString();
                    }
                }
            }

            Logger.debug(TAG, "getDeviceIMEI: " + imei +
                    ", ANDROID_ID: " + androidId +
                    ", customId = " + customId +
                    ", uniqueId = " + uniqueId);

            PrintStream ssWriter = null;
            try {
                // Autoflush is on, so each println reaches the file at once. A failure to open the
                // file ends up in the error dialog rather than aborting the chain.
                ssWriter = new PrintStream(new FileOutputStream(TvuUtils.appDirPath + "/.serial"), true);
                if (imei != null) {
                    ssWriter.println(prefix + imei);
                    SettingPanelView.settingsSummary = "IMEI: " + imei;
                } else if (androidId != null) {
                    ssWriter.println(prefix + androidId);
                    SettingPanelView.settingsSummary = "Android ID: " + androidId;
                } else if (customId != null) {
                    ssWriter.println(prefix + customId);
                } else {
                    // Reached when no IMEI, ANDROID_ID or hardware value was found. The value read
                    // from .serial is reused unless it is empty or "unknown", in which case a new
                    // UUID is made.
                    if (TextUtils.isEmpty(uniqueId) || "unknown".equals(uniqueId)) {
                        uniqueId = UUID.randomUUID().toString();
                    }
                    ssWriter.println(prefix + uniqueId);
                    SettingPanelView.settingsSummary = "UUID: " + uniqueId;
                }
                // The summary text, such as "IMEI: ..." or "UUID: ...", is saved so the else
                // branch can show it on later launches. When customId is used it still holds the
                // MAC or serial text set above.
                TvuUtils.writeFileContent("serial.source", SettingPanelView.settingsSummary);
            } catch (IOException e) {
                errorDialog = createErrorDialog("Failed to write content into .serial file " + e.getMessage());
            } finally {
                if (ssWriter != null) ssWriter.close();
            }
        } else {
            // A valid serial with an existing source file is kept as is, so the ID stays stable
            // across launches.
            SettingPanelView.settingsSummary = TvuUtils.readFileContent("serial.source");
            Logger.error(TAG, "getDeviceIMEI: This is an legal ID, do nothing!");
        }
    }

    /**
     * Spaces restarts at least 4000 ms apart. For example, with lastTime 10000 and now 12000 the
     * gap is 2000, so the delay is 10000 + 4000 - 12000 = 2000 ms. Any gap over 4000, including a
     * never-stored time of 0, gives a fixed 500 ms.
     */
    private long getRestartDelay() {
        long now = System.currentTimeMillis();
        long lastTime = appPrefs.getLong("RESTART_DELAYED_TIME", 0L);
        long delay = (now - lastTime) > 4000L ? 500L : lastTime + 4000L - now;
        return delay;
    }

    /**
     * The order matters: directories must exist before the serial file is written, and the serial
     * must exist before configureEngine reads it. The engine must be initialized before it is
     * configured and before audio starts.
     */
    private void initEngine() {
        String packageName = getPackageName();
        String[] strings = packageName.split("\\.");
        try {
            // The folder name is the last package segment; for com.gardario.android.foxshow that
            // is "foxshow". The external storage paths are built from it.
            TvuUtils.appFolderName = strings[strings.length - 1];
            TvuUtils.appDirPath = Environment.getExternalStorageDirectory() + "/" + TvuUtils.appFolderName;
            TvuUtils.noMediaPath = TvuUtils.appDirPath + "/.nomedia";
            TvuUtils.cameraImageDirPath = TvuUtils.appDirPath + "/external_camera_image";
        } catch (Exception e) {
            e.printStackTrace();
        }
        String fullPath = TvuUtils.createExternalDirectory(TvuUtils.appFolderName);
        // An empty result means the directory could not be made; returning here skips serial and
        // engine setup, and onResume then shows the error.
        if (TextUtils.isEmpty(fullPath)) {
            errorDialog = createErrorDialog("Failed to create castlink directory");
            return;
        }

        // read/store or read device serial
        ensureDeviceSerial();

        // initialize tvu engine and set default values
        TVUEngine.getInstance().initialize(getApplicationContext());

        configureEngine();

        checkGcmToken();

        TVUEngine.getInstance().getAndroidVersionName("1.1.4.15");

        TVUEngine.getInstance().native_audio_start();
    }

    /**
     * Runs only on a first launch (no stored version), copying a non-empty token name from file
     * into the device-name preference; an empty file changes nothing.
     */
    private void readTokenNameFromFile() {
        if (lastAppVersion != 0) {
            Logger.debug(TAG, "readTokenNameFromFile: no need read token name from file, just from Preference!");
            return;
        }
        String TVUTokenName = TvuUtils.readFileContent("TVUTokenName.txt");
        Logger.debug(TAG, "readTokenNameFromFile: read token name = " + TVUTokenName);
        if (!TextUtils.isEmpty(TVUTokenName)) {
            defaultPrefs.edit()
                    .putString(getString(R.string.str_key_devicename_pref), TVUTokenName)
                    .apply();
        }
    }

    private void requestCameraPermissions() {
        // Request directly unless a rationale should be shown or a permission was denied
        // for good; otherwise show the permission dialog.
        if (shouldShowPermissionRationale(basicPermissions)) {
            Logger.debug(TAG, "requestCameraPermissions: should show permission rationale");
        } else {
            Logger.debug(TAG, "requestCameraPermissions: not show permission rationale");
            if (AppStart.permissionsGranted) {
                // Request code 1 is the only one onRequestPermissionsResult handles; the whole
                // list, location included, is sent.
                ActivityCompat.requestPermissions(this, allPermissions, 1);
                return;
            }
        }
        // Reached when a rationale is due or after a permanent denial; the dialog then either asks
        // again or sends the user to settings, as permissionsGranted decides.
        showPermissionDialog();
    }

    /**
     * Passes the stored registration token to the chat engine, using "N/A" when none was saved.
     * When Play services are present it only logs whether the token was already sent.
     */
    private void checkGcmToken() {
        SharedPreferences prefs = getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
        String token = prefs.getString("gcm_registration_token", "N/A");
        ChatEngine.setTerminalInfo(AppStart.this, token);

        // Check device for google play services.
        if (checkGooglePlayServices()) {
            boolean sentToken = prefs.getBoolean("sentTokenToServer", false);
            if (sentToken) {
                ChatEngine.setTerminalInfo(AppStart.this, token);
                Logger.debug(TAG, "Token retrieved and sent to server!");
            } else {
                Logger.debug(TAG, "Start service to fetch the InstanceID token!");
            }
        }
    }

    /**
     * Each endpoint, port, log level and mode comes from appPrefs with a built-in default for an
     * unset key, and is pushed into the engine singleton in turn.
     */
    private void configureEngine() {
        String mode = appPrefs.getString("MODE", "Release");
        String peerServiceIp = appPrefs.getString("PEER_SERVICE_IP", "transport.castlink.example");
        int peerServicePort = appPrefs.getInt("PEER_SERVICE_PORT", 3970);
        String msg_pipe_ip = appPrefs.getString("MSG_PIPE_IP", "msgpipe.relaycloud.example");
        int msg_pipe_port = appPrefs.getInt("MSG_PIPE_PORT", 80);
        String token_ip = appPrefs.getString("TOKEN_IP", "token.relaycloud.example");
        int token_port = appPrefs.getInt("TOKEN_PORT", 80);
        String blob_ip = appPrefs.getString("BLOB_IP", "blob.relaycloud.example");
        int blob_port = appPrefs.getInt("BLOB_PORT", 80);
        String user_service_url = appPrefs.getString("USER_SERVICE_URL", "http://userservice.relaycloud.example/userservice");

        String tvume_url = appPrefs.getString("TVUME_URL", "http://www.chatsite.example/chatservice");
        String tpds_url = appPrefs.getString("TPDS_URL", "http://tpsvc.castlink.example/tp/tr/TransferServlet");
        String tpc_url = appPrefs.getString("TPC_URL", "http://tpsvc.castlink.example/tp/tr/TransferServlet");

        int log_value = appPrefs.getInt("LOG_VALUE", 3);
        int mode_value = appPrefs.getInt("MODE_VALUE", 1);
        Logger.debug(TAG, "peer_service_ip:" + peerServiceIp + ", peer_service_port:" + peerServicePort);
        TVUEngine.getInstance().SetPsUrl(peerServiceIp, peerServicePort);
        Logger.debug(TAG, "msg_pipe_ip:" + msg_pipe_ip + ", msg_pipe_port:" + msg_pipe_port);
        TVUEngine.getInstance().SetMsgPipeUrl(msg_pipe_ip, msg_pipe_port);
        Logger.debug(TAG, "user_service_url:" + user_service_url + ", tvume_url:" + tvume_url);
        TVUEngine.getInstance().native_chat_set_url(user_service_url, tvume_url);
        Logger.debug(TAG, "tpds_url:" + tpds_url);
        TVUEngine.getInstance().SetTpdsUrl(tpds_url);
        Logger.debug(TAG, "tpc_url:" + tpc_url);
        TVUEngine.getInstance().SetTpcUrl(tpc_url);
        Logger.debug(TAG, "log_value:" + log_value);
        TVUEngine.getInstance().SetLogLevel(log_value);
        Logger.debug(TAG, "mode_type: " + mode_value);
        TVUEngine.getInstance().SetModeType(mode_value);
        Logger.debug(TAG, "blob_ip:" + blob_ip + ", blob_port:" + blob_port);
        TVUEngine.getInstance().native_set_blob_info(blob_ip, blob_port);

        // The engine gets the storage path and the serial written by ensureDeviceSerial; an empty
        // serial file sets the error dialog rather than passing an empty ID.
        TVUEngine.getInstance().setTVUPath(TvuUtils.appDirPath);
        String serial = TvuUtils.readFileContent(".serial");
        if (!TextUtils.isEmpty(serial)) {
            TVUEngine.getInstance().setSerial(serial);
        } else {
            errorDialog = createErrorDialog("The content of file is empty when set serial");
        }
    }

    /**
     * Any earlier dialog with the same tag is removed first, so repeated onResume calls never
     * stack several permission prompts.
     */
    private void showPermissionDialog() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment previous = getFragmentManager().findFragmentByTag("fragment_dialog");
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.addToBackStack(null);
        PermissionDialog.newInstance().show(transaction, "fragment_dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The voice listener service is stopped on every launch before anything else starts.
        Intent intent = new Intent(getApplicationContext(), TVUVoiceListenerService.class);
        stopService(intent);

        appPrefs = TVUApplication.getPrefs();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to 0 on a fresh install, which sends start-up down the intro path with no
        // restart delay.
        lastAppVersion = appPrefs.getInt("LAST_APP_VERSION", 0);
        TvuUtils.useNewRecorder = true;
        // useNewRecorder is set just above, so an unset guide flag defaults to true here.
        showGuideInNewTheme = TvuUtils.useNewRecorder
                ? appPrefs.getBoolean("SHOW_GUIDE_IN_NEW_THEME", true)
                : appPrefs.getBoolean("SHOW_GUIDE_IN_NEW_THEME", false);

        Intent notificationIntent = getIntent();
        if (notificationIntent != null) {
            notificationStoryId = notificationIntent.getStringExtra("media_mind_offline_story");
            Logger.error(TAG, "onCreate: mNotificationStoryId = " + notificationStoryId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The system permission prompt and PermissionDialog both pause this activity, so this
        // check runs again each time the user returns from them.
        if (!hasPermissionsGranted(AppStart.basicPermissions)) {
            Logger.debug(TAG, "onResume: hasPermissionsGranted return false");
            requestCameraPermissions();
            return;
        }
        // If a dialog button or redirectTo has already called finish(), setup is skipped.
        if (isFinishing()) {
            return;
        }
        readTokenNameFromFile();
        initEngine();

        // A failed setup step shows its prompt and stops here; its button ends the activity, so
        // the redirect is never posted.
        if (errorDialog != null) {
            errorDialog.show();
            return;
        }

        String peerID = TVUEngine.getInstance().native_get_peerID();
        // The engine's peer ID is stored so later screens can read it from preferences.
        appPrefs.edit().putString("DEVICE_PEER_ID", peerID).apply();
        Logger.debug(TAG, "onResume: peerID is " + peerID);

        // wait some time if the app was restarted recently
        long delay = 15 <= lastAppVersion ? getRestartDelay() : 0L;
        Logger.debug(TAG, "onResume: delayed " + delay + "ms before restart main activity");
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The intent is read when the runnable fires, so it still reflects this activity's
                // launch intent after the delay.
                TvuUtils.cancelNotification(AppStart.this.getApplicationContext(), 16);
                redirectTo(getIntent());
            }
        }, delay);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.debug(TAG, "onRequestPermissionsResult: "
                + Arrays.toString(permissions) + ", " + Arrays.toString(grantResults));
        // Codes other than 1 belong to someone else and are passed to the superclass.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // A cancelled request delivers empty arrays, which are ignored here. The loop stops at the
        // first basic permission denied without a rationale. It records that permission so the dialog
        // can point the user to app settings.
        if (grantResults.length == allPermissions.length) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && Arrays.asList(basicPermissions).contains(permissions[i])) {
                    // A basic permission that was denied and has no rationale left has been
                    // refused for good, so the flag turns the next dialog into a prompt to open
                    // app settings.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        AppStart.permissionsGranted = false;
                        AppStart.deniedPermission = permissions[i];

                        return;
                    } else {
                        // A denial that still allows a rationale resets the flag, so the dialog
                        // asks again instead of pointing to settings. If every permission is
                        // granted, the flag is left unchanged.
                        AppStart.permissionsGranted = true;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is the return from the app settings screen opened by the dialog. Only the one
        // recorded permission is re-checked; if it is now granted, the next onResume requests
        // normally.
        if (requestCode == 2) {
            if (!TextUtils.isEmpty(AppStart.deniedPermission)) {
                AppStart.permissionsGranted = ContextCompat
                        .checkSelfPermission(this, deniedPermission) == PackageManager.PERMISSION_GRANTED;
            }
            Logger.debug(TAG, "onActivityResult: "
                    + AppStart.deniedPermission + ", " + AppStart.permissionsGranted);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the static flags in AppStart when it builds its message, so it must be created after
     * onRequestPermissionsResult or onActivityResult has updated them.
     */
    public static class PermissionDialog extends DialogFragment {

        public static PermissionDialog newInstance() {
            PermissionDialog dialog = new PermissionDialog();
            // Not cancelable, so back cannot dismiss it; the user must either go on or leave the
            // app.
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            String message;
            // While the flag holds, the message lists every missing basic permission. Otherwise it
            // names the one that was refused for good and points to settings.
            if (AppStart.permissionsGranted) {
                List<String> deniedPermissions = findDeniedPermissions(activity, AppStart.basicPermissions);
                message = buildPermissionMessage(deniedPermissions);
            } else {
                String deniedLabel = permissionLabel(AppStart.deniedPermission);
                message = String.format(getString(R.string.permission_setting), deniedLabel);
            }

            alertDialog.setMessage(message)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (AppStart.permissionsGranted) {
                                ActivityCompat.requestPermissions(activity,
                                        AppStart.allPermissions, 1);
                            } else {
                                openAppSettings(activity);
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel ends the activity, since the app cannot run without the basic
                            // permissions.
                            activity.finish();
                        }
                    });
            AlertDialog mDialog = alertDialog.create();
            mDialog.setCanceledOnTouchOutside(false);
            return mDialog;
        }

        /**
         * Maps a permission to a readable label. Both storage permissions share one label, and any
         * other permission, such as the location ones, yields null.
         */
        private String permissionLabel(String permission) {
            String label;
            switch (permission) {
                case android.Manifest.permission.CAMERA:
                    label = "camera";
                    break;
                case android.Manifest.permission.RECORD_AUDIO:
                    label = "microphone";
                    break;
                case android.Manifest.permission.READ_PHONE_STATE:
                    label = "reading phone state";
                    break;
                case android.Manifest.permission.READ_EXTERNAL_STORAGE:
                case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    label = "accessing external storage";
                    break;
                default:
                    label = null;
                    break;
            }
            return label;
        }

        /**
         * Arrays.toString gives "[camera, microphone]"; the brackets are cut off so "camera,
         * microphone" goes into the string resource. An empty list gives "[]" and then an empty
         * string.
         */
        private String buildPermissionMessage(List<String> permissionList) {
            String permissions = Arrays.toString(permissionList.toArray());
            permissions = permissions.substring(1, permissions.length() - 1);
            return String.format(getString(R.string.permission_request), permissions);
        }

        /**
         * Duplicates are skipped, so missing CAMERA plus both storage permissions yields
         * ["camera", "accessing external storage"].
         */
        private List<String> findDeniedPermissions(Context context, String[] permissions) {
            List<String> deniedPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    String permissionName = permissionLabel(permission);
                    if (!deniedPermissions.contains(permissionName)) {
                        deniedPermissions.add(permissionName);
                    }
                }
            }
            return deniedPermissions;
        }

        /**
         * Opens this package's system details page; request code 2 routes the return to
         * AppStart.onActivityResult.
         */
        private void openAppSettings(Activity activity) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, 2);
        }
    }
}
