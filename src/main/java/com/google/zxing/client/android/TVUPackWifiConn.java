/*
 * Joins the phone to the Wi-Fi hotspot described by a scanned QR code, then hands off to the next
 * screen. The capture activity registers the broadcast receiver with registerWifiScanBroadCast,
 * builds the dialogs with initResource, and passes decoded QR text to processPackWifiConnect. That
 * method checks location, works out the hotspot SSID and password, and then does one of three
 * things: moves straight on, refuses, or starts a background thread that turns Wi-Fi on or scans
 * up to three times. The receiver drives the rest of the flow. Scan results add and enable a
 * network configuration; supplicant states reveal a wrong password or a different network; a
 * confirmed connection saves the password and starts the next activity. The UI thread, the
 * receiver and the scan thread share instance fields, initParams resets them after each attempt,
 * and deInitResource unregisters everything.
 */
package com.google.zxing.client.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

/**
 * Used as a process-wide singleton through getInstance, so state left from one attempt stays in
 * the fields until initParams or deInitResource clears it.
 */
public class TVUPackWifiConn {
    private  final static String TAG="TVUPackWifiConn";
    /**
     * Eagerly created once when the class loads; the public constructor can still make more
     * instances, and those would not share these fields.
     */
    private static TVUPackWifiConn instance = new TVUPackWifiConn();
    private Context mContext;
    private CaptureActivity mActivity;
    /**
     * Static and set in registerWifiScanBroadCast from the application context; every Wi-Fi call
     * here assumes registration has already happened.
     */
    private static WifiManager wifiManager;
    private BroadcastReceiver broadcastReceiver;
    private WifiConfiguration mWifiConfiguration;
    /**
     * Holds the result of enableNetwork for the pack network, so the receiver does not restart a
     * connection while one is already under way.
     */
    private boolean is_connecting_pack=false;
    /**
     * Handshake between the scan thread and the receiver: the receiver sets it when results
     * arrive, and the thread clears it before starting the next scan.
     */
    private volatile boolean Is_ScanEnd=false;
    /**
     * Written by both the scan thread and the receiver; the scan loop exits as soon as either sets
     * it to true.
     */
    private volatile boolean isPackFound = false;
    private List<ScanResult> mScanResultList;
    /**
     * Set to true once the pack hotspot is confirmed connected and the next activity has been
     * started.
     */
    public static boolean Is_PackWifiConnected = false;
    /**
     * True from the moment this class turns Wi-Fi on until the receiver sees WIFI_STATE_ENABLED or
     * WIFI_STATE_UNKNOWN.
     */
    public static boolean is_enabling_wifi = false;
    /**
     * pack_ssid is the target hotspot name for the current attempt and null between attempts;
     * pack_pwd is the password used in the next configuration and saved on success.
     */
    private String pack_pwd, pack_ssid;
    private ProgressDialog progressDialog, enablingWifiDialog;
    private AlertDialog mPassWordDialog,mForgetDialog,mNotFoundDialog;
    /**
     * Becomes true only after ASSOCIATED or FOUR_WAY_HANDSHAKE on the pack network, so that only a
     * DISCONNECTED after real progress counts as a failed login.
     */
    private boolean is_common_supplicant_state=false;
    private Handler mHandler ;
    /**
     * Checked on each pass of the scan loop; initParams and onPause set it to true to end the
     * thread, and showConnectProgress clears it.
     */
    private volatile boolean is_progress_dialog_canceled = false;
    /**
     * Set when removeNetwork refuses to delete an existing configuration for the SSID; a later
     * disconnect then shows the forget-hotspot prompt instead of asking for the password again.
     */
    private boolean is_other_application_configuration = false;
    /**
     * Delay in milliseconds, 5000, before the password or forget dialog appears after a supplicant
     * event.
     */
    private long common_delay = 5000;
    /**
     * Number of fresh scans the background thread requests before it declares the hotspot missing.
     */
    private int SCAN_TIMES=3;
    private String mScanResult;
    private String QrKind;
    private SharedPreferences mSavePackPre;
    private TextView mTextView = null;
    private EditText mEditText = null;
    private View dialogView = null;
    /**
     * True while the password dialog is showing; the receiver ignores connectivity and supplicant
     * events during that time so it does not reconnect behind the user.
     */
    private boolean IsDialogDisplay = false;
    /**
     * Keeps the not-found dialog to one showing per attempt; initParams resets it.
     */
    private boolean Is_ShowNoPackHotSpotDialog = false;;
    /**
     * True while the connect progress dialog is up; the 15-second timeout acts only if it is still
     * true.
     */
    private boolean is_progress_dialog_showing = false;

    public TVUPackWifiConn() {
    }

    public static TVUPackWifiConn getInstance() {
        return instance;
    }

    /**
     * Receives scan, supplicant, Wi-Fi state and connectivity broadcasts on the main thread and
     * moves the connection flow forward.
     */
    private class TVUWIFIBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =intent.getAction();
            if(action==null) return;

            // Events are dropped while the capture activity is not in front, or after
            // deInitResource has cleared mActivity.
            if(null==mActivity|| !mActivity.isFront) return;

            // Maps the action to a small code so the second switch can group the handling; any
            // other action keeps -1 and matches no case.
            int flag=-1;
            switch (action){
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    flag=0;break;
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    flag=1;break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    flag=2;break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    flag=3;break;
            }
            String ssid;
            WifiInfo connectionInfo;
            switch (flag){
                // CONNECTIVITY_ACTION fires for any network change. If the pack is not confirmed
                // here, or the extra is missing, there is no break, so control continues into the
                // scan-results branch below and checks the scan list again.
                case 0:{//CONNECTIVITY_ACTION
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if(info != null){
                        Log.d(TAG, " info = "+info.getType()+intent.getAction()+info.toString());
                        //不区分哪个wifi热点，status变化时都会接收到该广播
                        if(pack_ssid == null) return;
                        // While the password dialog is open, a network change must not finish or
                        // restart the connection.
                        if(IsDialogDisplay) return;
                        // Success path: the password that worked is stored under the pack id read
                        // from the QR text, so assignPackWifiValue finds it next time.
                        if(TVUParseQRCode.IsCalled && info.isConnected()) {
                            if(checkPackWifiConnect(pack_ssid)){
                                Log.d(TAG,"have connected to PACK");
                                savePackData(TVUParseQRCode.ParseWifiKey(mScanResult, "PID"));
                                jumpToPackInfoActivity(QrKind);
                                Is_PackWifiConnected = true;
                                return;
                            }
                        }
                    }
                }
                // Reached both from real scan results and by fall-through from a connectivity
                // change. It does nothing unless a QR code is currently being handled.
                case 1:{//SCAN_RESULTS_AVAILABLE_ACTION

                    Log.d(TAG,"SCAN_RESULTS_AVAILABLE_ACTION "+" isCalled="+TVUParseQRCode.IsCalled);
                    if(TVUParseQRCode.IsCalled == false) return;
                    // Wakes the background scan loop, which waits on this flag before it requests
                    // the next scan.
                    Is_ScanEnd=true;

                    isPackFound = IsCurrentHasPackHotSpot();
                    Log.d(TAG,"is_connecting_pack="+is_connecting_pack+" isPackFound="+isPackFound);
                    // Connects only if no enableNetwork for the pack is already pending. This
                    // stops repeated scan broadcasts from adding duplicate configurations.
                    if(is_connecting_pack==false&&isPackFound){
                        enablePackWifi();
                    }
                }
                break;
                case 2:{//SUPPLICANT_STATE_CHANGED_ACTION
                    Log.d(TAG,"receive Supplicant_state_changed_action, isCalled="+TVUParseQRCode.IsCalled);
                    if(TVUParseQRCode.IsCalled==false){
                        Log.d(TAG,"have not parse Qrcode");
                        return;
                    }

                    if(IsDialogDisplay)
                    {
                        Log.d(TAG,"password dialog is displaying");
                        return;
                    }

                    if(isPackFound==false){
                        Log.d(TAG,"target pack not found");
                        return ;
                    }
                    // Strips the quotes that getSSID puts around UTF-8 names; for example
                    // "\"Cam01\"" (length 7) becomes substring(1, 6) = "Cam01".
                    connectionInfo = wifiManager.getConnectionInfo();
                    ssid = connectionInfo.getSSID().substring(1, connectionInfo.getSSID().length() - 1);
                    SupplicantState mState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    Log.d(TAG, "connect to wifi:" + ssid+" hotspot  mState "+mState);
                    // The device has settled on some other network. The code tries to delete that
                    // network's saved configuration, pushes the pack network again, and asks for
                    // the password after 5 seconds.
                    if(!ssid.equals(pack_ssid)){
                        // Intermediate states for the previous network, such as the DISCONNECTED
                        // caused by enablePackNetWork, are ignored; only a COMPLETED join to a
                        // foreign network counts.
                        if(mState != SupplicantState.COMPLETED) return;
                        Log.d(TAG,"connect other ssid");
                        removeExitConfig(connectionInfo.getSSID());
                        enablePackNetWork(pack_ssid);
                        showPackPassWordDialog(R.string.str_reinput_password,common_delay);
                        return;
                    }
                    switch (mState){
                        case UNINITIALIZED:
                            Log.d(TAG,"UNINITIALIZED");
                            break;
                        case DISCONNECTED:
                            // A disconnect counts as a failed login only after association or a
                            // handshake was seen, and the flag is cleared so one failure gives one
                            // prompt.
                            if(is_common_supplicant_state==false) return;
                            is_common_supplicant_state=false;

                            // When the old configuration could not be removed, the stored settings
                            // are not this code's to replace, so the user is told to forget the
                            // hotspot and the attempt is reset.
                            if(is_other_application_configuration){
                                Log.d(TAG,"The hotspot has been configured by other application");
                                showForgetDialog(common_delay);
                                return;
                            }

                            // The default 123 is used only when the extra is absent. The error
                            // code only changes the log line, and both outcomes show the same
                            // wrong-password prompt.
                            int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);
                            if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
                                Log.e(TAG, "error authenticating");
                            }
                            else {
                                Log.d(TAG,"disconnect, resume to connect pack");
                            }
                            showPackPassWordDialog(R.string.str_password_wrong,common_delay);

                            break;
                        case COMPLETED://completed
                            Log.d(TAG,"completed");
                            break;
                        case SCANNING://scanning
                            Log.d(TAG,"scanning");
                            break;
                        case ASSOCIATED:
                            Log.d(TAG,"ASSOCIATED");
                            // ASSOCIATED and FOUR_WAY_HANDSHAKE arm the failure check for the
                            // DISCONNECTED branch above.
                            is_common_supplicant_state=true;
                            break;
                        case AUTHENTICATING:
                            Log.d(TAG,"authenticating");
                            break;
                        case FOUR_WAY_HANDSHAKE:
                            Log.d(TAG,"FOUR_WAY_HANDSHAKE");
                            is_common_supplicant_state=true;
                            break;
                        default:
                            Log.d(TAG,"other state="+mState);
                            break;
                    }

                }
                break;
                // Handled for every broadcast from the front activity, even when no QR code is
                // being processed; this branch needs no pack SSID.
                case 3://WIFI_STATE_CHANGED_ACTION
                    switch(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)){
                        case WifiManager.WIFI_STATE_DISABLING:
                            Log.d(TAG,"wifi disabling");
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            Log.d(TAG,"wifi disabled");
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            Log.d(TAG,"wifi enabling");
                            // The dialog is built on the UI thread and kept in a field so that
                            // ENABLED or UNKNOWN can dismiss it later.
                            if(mActivity!=null){
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        enablingWifiDialog = new ProgressDialog(mActivity, AlertDialog.THEME_HOLO_DARK);
                                        enablingWifiDialog.setMessage(mActivity.getResources().getString(R.string.str_enabling_wifi));
                                        enablingWifiDialog.setMax(100);
                                        enablingWifiDialog.setProgress(0);
                                        enablingWifiDialog.setCancelable(false);
                                        enablingWifiDialog.show();
                                    }
                                });
                            }
                            break;
                        // If the QR text and kind kept by processPackWifiConnect are still set,
                        // the whole flow runs again now that Wi-Fi is on. initParams in
                        // ConnectPackWifi does not clear these two fields, which is what makes the
                        // resume work.
                        case WifiManager.WIFI_STATE_ENABLED:
                            Log.d(TAG,"wifi enabled");
                            is_enabling_wifi = false;
                            if(enablingWifiDialog!= null && enablingWifiDialog.isShowing()) {
                                enablingWifiDialog.dismiss();
                                enablingWifiDialog = null;
                            }
                            if(mScanResult != null && QrKind != null) {
                                TVUParseQRCode.IsCalled = true;
                                processPackWifiConnect(mScanResult, QrKind);
                            }else{
                                TVUParseQRCode.IsCalled = false;
                                return;
                            }

                            break;
                        // Wi-Fi could not be turned on, so the attempt is abandoned and the
                        // enabling dialog is closed.
                        case WifiManager.WIFI_STATE_UNKNOWN:
                            Log.e(TAG,"unknown wifi state");
                            is_enabling_wifi = false;
                            TVUParseQRCode.IsCalled = false;
                            //不能开启wifi
                            if(enablingWifiDialog!= null && enablingWifiDialog.isShowing()) {
                                enablingWifiDialog.dismiss();
                                enablingWifiDialog = null;
                            }
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Returns true only when Wi-Fi is on, the device is associated, and the unquoted SSID starts
     * with the fixed prefix below. processPackWifiConnect refuses to connect in that case.
     */
    private boolean IsConnectedToOSMO(){
        if(wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getNetworkId() == -1) {
                Log.d(TAG,"Not connected to an access point");
                return false;
            }

            String ssid = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
            if(ssid.startsWith("OSMO")){
                Log.d(TAG,"connected to OSMO");
                return true;
            }
        }
        return false;
    }

    /**
     * Both checks must pass: the unquoted current SSID equals the target, and the Wi-Fi
     * NetworkInfo reports connected, so association alone is not enough.
     */
    private boolean checkPackWifiConnect(String target_pack_ssid){
        if(wifiManager.isWifiEnabled()){
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo.getNetworkId()==-1){
                Log.d(TAG,"Not connected to an access point");
                return false;
            }
            Log.d(TAG,"Connected to an access point");

            String ssid=wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
            if(ssid.equals(target_pack_ssid)){
                Log.d(TAG,"connected to pack wifi hotspot");
            }else{
                Log.d(TAG,"connected to other hotspot");
                return false;
            }

            if(IsWifiConnect()){
                Log.d(TAG,"pack wifi isConnected");
                return true;
            }
            else{
                Log.d(TAG,"pack wifi is not connected");
            }
        }

        return false;
    }

    /**
     * Asks ConnectivityManager whether the Wi-Fi network is connected. It returns false only when
     * the service is unavailable.
     */
    private boolean IsWifiConnect(){
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean is_connect = networkInfo.isConnected();

        return is_connect;
    }

    /**
     * pack_name is the pack id. It needs at least 8 characters, or substring throws
     * StringIndexOutOfBoundsException. A saved password under that id wins; otherwise the last 8
     * characters are used, so "ABCD12345678" defaults to "12345678".
     */
    private void assignPackWifiValue(String pack_name) {
        pack_ssid = TVUParseQRCode.parseWifiName(pack_name);
        String default_pwd = pack_name.substring(pack_name.length() - 8);
        pack_pwd = mSavePackPre.getString(pack_name, default_pwd);

        Log.d(TAG, "pack_ssid=" + pack_ssid);
    }


    /**
     * Reads the system's latest cached scan list and stores it in mScanResultList. It reports
     * whether any entry's SSID equals pack_ssid; Objects.equals also handles a null pack_ssid.
     */
    private boolean IsCurrentHasPackHotSpot() {
        mScanResultList=wifiManager.getScanResults();

        for (final ScanResult scanResult : mScanResultList) {
            if(Objects.equals(scanResult.SSID, pack_ssid)){
                Log.d(TAG,"has pack wifi hotspot:"+pack_ssid);
                return true;
            }
        }
        Log.d(TAG,"has no pack wifi hotspot:"+pack_ssid);
        return false;
    }

    /**
     * Connects to the first scan entry whose SSID matches. Any old configuration for that SSID is
     * removed first, so the new password and security settings are the ones used.
     */
    private void enablePackWifi(){
        mScanResultList=wifiManager.getScanResults();

        for (int i=0;i<mScanResultList.size();i++) {
            Log.d(TAG,mScanResultList.get(i).toString());
            if(pack_ssid!=null && mScanResultList.get(i).SSID.equals(pack_ssid)){
                removeExitConfig(mScanResultList.get(i).SSID);
                Log.d(TAG,"removeExitConfig, connect wifi");
                connectWiFi(mScanResultList.get(i));
                break;
            }
        }
    }


    /**
     * Entry point for decoded QR text. It runs on the caller's thread and shows dialogs directly,
     * so it must be called where UI work is allowed.
     */
    void processPackWifiConnect(String result, String kind){
        Log.d(TAG,"processPackWifiConnect, result = "+result);

        // Location must be on before any Wi-Fi work. On refusal pack_ssid is cleared at once, and
        // dismissing the prompt restarts the camera preview and resets state.
        if (!isGPSOpened()) {
            Log.e(TAG, "processPackWifiConnect: gps is closed !");

            AlertDialog dialog;
            dialog = CreatePromotDialog(mContext.getResources().getString(R.string.str_need_location_service));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mActivity != null) {
                        mActivity.restartPreviewAfterDelay(0L);
                    }
                    initParams();
                }
            });
            pack_ssid=null;
            dialog.show();
            return;
        }
        // Kept so the WIFI_STATE_ENABLED handler can run this method again after Wi-Fi has been
        // switched on.
        mScanResult = result;
        String pack_id=TVUParseQRCode.ParseWifiKey(result, "PID");
        assignPackWifiValue(pack_id);

        QrKind = kind;
        // If the phone is already on the pack hotspot, no scan or configuration is needed.
        if(checkPackWifiConnect(pack_ssid)){
            Log.d(TAG,"pack wifi has connected, direct to load webview");
            jumpToPackInfoActivity(kind);
            return;
        }

        Log.d(TAG,"start to connect pack wifi");
        // While connected to a network with the refused prefix, the attempt stops and the same
        // dismiss-then-reset handling applies.
        if(IsConnectedToOSMO()){
            AlertDialog dialog;
            dialog=CreatePromotDialog(mActivity.getResources().getString(R.string.str_has_connected_osmo));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(mActivity!=null){
                        mActivity.restartPreviewAfterDelay(0L);
                    }
                    initParams();
                }
            });
            pack_ssid=null;
            dialog.show();
            return;
        }
        ConnectPackWifi();
    }

    /**
     * Runs the scan and connect sequence on a new thread, because the loop below busy-waits for
     * scan results.
     */
    private void ConnectPackWifi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"thread start");
                if(wifiManager==null) return;
                // When Wi-Fi is off, the thread only turns it on and resets state. The broadcast
                // for WIFI_STATE_ENABLED later calls processPackWifiConnect again with the kept QR
                // text.
                if(!wifiManager.isWifiEnabled()){
                    wifiManager.setWifiEnabled(true);
                    mActivity.restartPreviewAfterDelay(200L);
                    initParams();
                    is_enabling_wifi = true;
                    return;
                }
                // Also clears is_progress_dialog_canceled, which must happen before the loop below
                // checks it.
                showConnectProgress(R.string.str_prepareToConnectConfigT);
                is_connecting_pack=false;
                // Starting with the flag true lets the first pass request a scan at once. The
                // cached results are checked before any new scan.
                Is_ScanEnd=true;
                isPackFound = IsCurrentHasPackHotSpot();
                if(isPackFound){
                    enablePackWifi();
                    return;
                }

                // Trace with SCAN_TIMES 3: passes 1 to 3 each start a scan once the previous
                // results arrive, and pass 4 shows the not-found dialog. So there are three fresh
                // scans after the cached check, unless the receiver finds the pack first.
                int cur_scan_times=0;
                while (isPackFound==false) {
                    if(is_progress_dialog_canceled){
                        Log.d(TAG," progress_dialog_canceled. thread end");
                        return;
                    }
                    // Spins until the receiver reports the next scan results. Cancelling through
                    // initParams or onPause is the only other way out.
                    if(Is_ScanEnd==false) continue;
                    Is_ScanEnd=false;
                    cur_scan_times++;
                    if(cur_scan_times<=SCAN_TIMES){
                        Log.d(TAG,"wifi scan"+cur_scan_times);
                        wifiManager.startScan();
                    }else{
                        Log.d(TAG,"can not find pack hotspot:"+pack_ssid);
                        showPackHotSpotNotFoundDialog(pack_ssid);
                        initParams();
                        break;
                    }
                }
                Log.d(TAG,"thread end");
            }
        }).start();
    }

    /**
     * Ends an attempt. Setting is_progress_dialog_canceled stops any scan thread at its next pass,
     * and removing the handler's callbacks drops the pending 15-second timeout. mScanResult and
     * QrKind are not cleared here.
     */
    private void initParams(){
        Log.d(TAG,"initParams");
        pack_ssid=null;
        is_connecting_pack = false;
        is_common_supplicant_state=false;
        TVUParseQRCode.IsCalled=false;
        isPackFound = false;
        Is_ShowNoPackHotSpotDialog = false;
        is_progress_dialog_canceled=true;
        is_progress_dialog_showing = false;
        is_other_application_configuration = false;
        if(mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
            mHandler=null;
        }
    }

    /**
     * Safe to call from the scan thread, because the dialog work is posted to the UI thread. The
     * handler created inside is therefore bound to the main looper.
     */
    private void showConnectProgress(final int msg){
        is_progress_dialog_canceled=false;
        hidePackPassWordDialog();
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(progressDialog!=null){
                    progressDialog.setMessage(mActivity.getResources().getString(msg));
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                    is_progress_dialog_showing = true;
                }

                // Replaces mHandler, so only this latest timeout can be removed by initParams.
                mHandler=new Handler();
                mHandler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        // After 15000 ms with the progress dialog still up, the attempt is treated
                        // as stuck, the scan thread is told to stop, and the password dialog is
                        // shown at once.
                        if(!is_progress_dialog_showing){//保证需要连接时，最多需要弹出密码对话框一次
                            return;
                        }
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                            is_progress_dialog_showing = false;
                            is_progress_dialog_canceled = true;
                        }
                        showPackPassWordDialog(R.string.str_reinput_password,0);
                    }
                }, 15*1000);
            }
        });

    }

    /**
     * Posts to the UI thread so that it can be called from the scan thread. The dialog is
     * dismissed but kept for reuse.
     */
    private void hidePackConnectProgress(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog!=null){
                    Log.d(TAG,"hide progressDialog");
                    progressDialog.dismiss();
                    is_progress_dialog_showing = false;
                }else {
                    Log.d(TAG, "progressDialog is null");
                }
            }
        });
    }

    /**
     * After the delay, the prompt is skipped if the password dialog has been opened in the
     * meantime; otherwise state is reset first and the prompt replaces the progress dialog.
     */
    private void showForgetDialog(final long delay){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        if(IsDialogDisplay) return;

                        initParams();
                        mForgetDialog =CreatePromotDialog(mActivity.getResources().getString(R.string.str_forget_hotspot));
                        mForgetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if(mActivity!=null){
                                    mActivity.restartPreviewAfterDelay(0L);
                                }
                                mForgetDialog=null;
                            }
                        });
                        hidePackConnectProgress();
                        mForgetDialog.show();
                    }
                }, delay);
            }
        });
    }

    /**
     * Writes the error text in red into the password dialog's message view. The view comes from
     * CreatePassWordDialog.
     */
    private void showError(final int errorStr){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView.setText(errorStr);
                mTextView.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_light));
            }
        });
    }

    /**
     * Returns at once if the password dialog is already open. After the delay it yields to a
     * showing forget dialog, and it does nothing if initResource has not built the dialog yet.
     */
    private void showPackPassWordDialog(final int errorStr, long delay) {
        if(IsDialogDisplay){
            Log.d(TAG, "dialog is already display");
            return;
        }
        Log.d(TAG, "dialog is not showing");

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mForgetDialog != null && mForgetDialog.isShowing()) return;
                if (mPassWordDialog != null) {
                    IsDialogDisplay = true;
                    hidePackConnectProgress();
                    mTextView.setText(errorStr);
                    mTextView.setTextColor(mActivity.getResources().getColor(android.R.color.holo_red_light));
                    mPassWordDialog.show();
                }
            }
        }, delay);
    }

    /**
     * Clears IsDialogDisplay on the UI thread, so the receiver starts acting on supplicant and
     * connectivity events again.
     */
    private void hidePackPassWordDialog(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mPassWordDialog != null){
                    Log.d(TAG,"hide password dialog");
                    IsDialogDisplay = false;
                    mPassWordDialog.dismiss();
                }else {
                    Log.d(TAG, "dialog is null");
                }
            }
        });
    }

    /**
     * Closes both dialogs and starts the activity for the action string below, passing the QR kind
     * as PACK_WIFI_KIND. It then finishes the capture activity.
     */
    private void jumpToPackInfoActivity(String qrKind){
        hidePackConnectProgress();
        hidePackPassWordDialog();

        Intent intent=new Intent("android.intent.action.FOX_TVU_ALERT");

        intent.putExtra("PACK_WIFI_KIND", qrKind);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    /**
     * Checks only the GPS provider, not location in general.
     */
    private boolean isGPSOpened() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean is_gps_on = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return is_gps_on;
    }

    /**
     * mActivity is cleared first, so any broadcast still arriving is ignored by the receiver's
     * guard. The dialogs are cancelled and dropped so initResource rebuilds them against the next
     * activity.
     */
    void deInitResource(){
        mActivity=null;
        unregisterWifiScanBroadCast();
        Log.d(TAG,"deInitResource");
        if(progressDialog!=null){
            progressDialog.cancel();
            progressDialog=null;
        }
        if(mPassWordDialog!=null){
            mPassWordDialog.cancel();
            mPassWordDialog=null;
        }
        mScanResult=null;
        QrKind=null;
        initParams();
    }

    /**
     * The context must be the CaptureActivity, because it is cast and used both as the activity
     * and as the receiver's context.
     */
    void registerWifiScanBroadCast(Context context){
        mContext=context;
        mActivity=(CaptureActivity)mContext;

        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mSavePackPre=mContext.getApplicationContext().getSharedPreferences("PACK_WIFI_FOR_QR", Context.MODE_PRIVATE);

        // Registers the receiver only once; repeated calls just refresh the context, manager and
        // preferences.
        if(broadcastReceiver==null){
            broadcastReceiver = new TVUWIFIBroadcastReceiver();
            IntentFilter maFilter = new IntentFilter();
            maFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            maFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            maFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            maFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            mContext.registerReceiver(broadcastReceiver, maFilter);
        }
    }

    /**
     * Unregisters through mContext, so it has to run before mContext changes. Failures such as a
     * receiver that is no longer registered are printed and ignored.
     */
    private void unregisterWifiScanBroadCast(){
        try{
            if(broadcastReceiver!=null){
                mContext.unregisterReceiver(broadcastReceiver);
                broadcastReceiver=null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dismisses whatever is showing but keeps the objects, so they can be shown again after
     * resume.
     */
    private void hideDialog(){
        if(progressDialog!=null){
            progressDialog.dismiss();
            is_progress_dialog_showing = false;
        }
        if(mPassWordDialog!=null && mPassWordDialog.isShowing()){
            mPassWordDialog.dismiss();
        }
        if(mNotFoundDialog!=null){
            mNotFoundDialog.dismiss();
        }
        if (enablingWifiDialog != null && enablingWifiDialog.isShowing()) {
            enablingWifiDialog.dismiss();
        }
    }

    /**
     * Needs mActivity from registerWifiScanBroadCast. The two dialogs are built once and reused
     * for later attempts.
     */
    void initResource(){
        if(progressDialog==null){
            Log.d(TAG,"create progressDialog for connect pack wifi");
            progressDialog = new ProgressDialog(mActivity, AlertDialog.THEME_HOLO_DARK);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        if(mPassWordDialog==null){
            Log.d(TAG,"create mPassWordDialog");
            mPassWordDialog=CreatePassWordDialog();
            mPassWordDialog.setCanceledOnTouchOutside(false);
            setDialogButtonProcess();
        }

        initParams();
    }

    /**
     * The dialog's buttons exist only after show(), so it is shown briefly here and dismissed at
     * the end. Setting the button's own click listener replaces AlertDialog's automatic dismiss,
     * so a short password keeps the dialog open.
     */
    private void setDialogButtonProcess(){
        // Enforces a minimum length of 8 characters before starting a new connect run with the
        // typed password.
        mPassWordDialog.show();
        // Need to show the dialog to access the buttons
        mPassWordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"password sign in");
                if(mEditText.getText().toString().length()<8){
                    hidePackConnectProgress();
                    Log.d(TAG,"password length less than 8");
                    showError(R.string.str_password_lenth);
                    return;
                }
                pack_pwd =mEditText.getText().toString();
                Log.d(TAG,"input pack_pwd");
                showConnectProgress(R.string.str_prepareToConnectConfigT);
                removeExitConfig(pack_ssid);
                ConnectPackWifi();
            }
        });
        mPassWordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initParams();
                if(mActivity != null) {
                    mActivity.restartPreviewAfterDelay(0);
                }
                hidePackPassWordDialog();
            }
        });

        mPassWordDialog.setCancelable(false);

        // Hides the dialog again once its buttons are wired; it is reopened later by
        // showPackPassWordDialog.
        mPassWordDialog.dismiss();
    }

    /**
     * The edit field and the message view are kept in fields, so the click handler and showError
     * can reach them. The null button listeners are replaced in setDialogButtonProcess.
     */
    private AlertDialog CreatePassWordDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        LayoutInflater inflater = mActivity.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_wifi_password, null);
        mEditText = (EditText)dialogView.findViewById(R.id.packwifi_pwd);
        mTextView = (TextView)dialogView.findViewById(R.id.verify_txt);
        builder.setView(dialogView)

                .setPositiveButton(R.string.str_link, null)

                .setNegativeButton(R.string.str_cancel, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        IsDialogDisplay = false;
                    }
                });
        return builder.create();

    }

    /**
     * Builds a titled prompt with one confirm button that only dismisses it. Callers attach
     * dismiss listeners to restart the preview.
     */
    private  AlertDialog CreatePromotDialog(String strTip){
        AlertDialog.Builder  builder = new AlertDialog.Builder(mActivity);
        AlertDialog dialog = builder.create();
        dialog.setTitle(mActivity.getResources().getString(R.string.str_scan_hotspot));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, mActivity.getResources().getString(R.string.str_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        TextView tv = new TextView(mActivity);
        tv.setTextSize(15);
        // Padding is in pixels; the top value of 90 pushes the message below the title.
        tv.setPadding(20,90,20,20);
        tv.setText(strTip);
        tv.setGravity(Gravity.CENTER);
        dialog.setView(tv);

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The parameter shadows the field on purpose: initParams sets the field to null right after
     * this call, while the posted message still needs the name.
     */
    private void showPackHotSpotNotFoundDialog(String pack_ssid){
        Log.d(TAG,"showPackHotSpotNotFoundDialog");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mPassWordDialog!=null){
                    mPassWordDialog.dismiss();
                }
            }
        });
        hidePackConnectProgress();
        // The flag is checked and set on the calling thread, so only the first call in an attempt
        // posts a dialog.
        if(Is_ShowNoPackHotSpotDialog==false){
            Is_ShowNoPackHotSpotDialog=true;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posting is asynchronous, so the activity may already be finishing by the
                    // time this runs.
                    if(((CaptureActivity)mContext).isFinishing()) return;

                    String strTip = String.format("%s%s%s",
                            mActivity.getResources().getString(R.string.str_hotspot),
                            pack_ssid,
                            mActivity.getResources().getString(R.string.str_not_exsit));
                    mNotFoundDialog = CreatePromotDialog(strTip);
                    mNotFoundDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(mActivity != null) {
                                mActivity.restartPreviewAfterDelay(0);
                            }
                            mNotFoundDialog=null;
                        }
                    });
                    mNotFoundDialog.show();
                }
            });
        }
    }

    /**
     * Stores pack_pwd under the pack id, which is the key assignPackWifiValue reads. apply()
     * writes asynchronously.
     */
    private void savePackData(String packpid){
        SharedPreferences.Editor editor = mSavePackPre.edit();
        editor.putString(packpid, pack_pwd);
        editor.apply();
        Log.d(TAG,"savePackData, packId="+packpid);
    }

    /**
     * Returns the first saved configuration whose SSID equals the name wrapped in double quotes,
     * the form in which configurations store SSIDs, or null when none matches.
     */
    private WifiConfiguration isExsits(String SSID) {

        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration tempConfig : existingConfigs) {
            if (tempConfig.SSID.equals("\"" + SSID + "\"")) {
                return tempConfig;
            }
        }
        return null;
    }

    private void removeExitConfig(String ssid){
        String SSID = ssid;

        WifiConfiguration existingConfig = isExsits(SSID);
        if (existingConfig != null) {
            boolean is_remove = wifiManager.removeNetwork(existingConfig.networkId);
            // A refused removal marks the configuration as owned elsewhere, and that decides which
            // dialog follows a later disconnect.
            is_other_application_configuration = !is_remove;
            Log.d(TAG,"removeNetwork:"+existingConfig.networkId+", return value="+is_remove);
        }
        // Called whether or not anything was removed.
        wifiManager.saveConfiguration();
    }

    /**
     * Builds a configuration from the scan entry's capabilities string. Any string containing
     * "WEP" is treated as WEP, any other containing "WPA" (which includes "WPA2") as PSK, and
     * everything else as open.
     */
    private void connectWiFi(ScanResult tmpResult) {
        try {
            String pack_ssid=tmpResult.SSID;
            String pack_pwd=this.pack_pwd;
            WifiConfiguration wifiConfig = new WifiConfiguration();

            wifiConfig.SSID = "\"" + pack_ssid + "\"";
            wifiConfig.status = WifiConfiguration.Status.ENABLED;
            // A high priority makes this network preferred over other saved ones.
            wifiConfig.priority = 100000;

            String security=tmpResult.capabilities;
            if (security.toUpperCase().contains("WEP")) {
                Log.d(TAG, "Configuring WEP");
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);

                // A key made only of hex digits is passed raw; anything else is quoted as ASCII,
                // so "abc12" becomes "\"abc12\"".
                if (pack_pwd.matches("^[0-9a-fA-F]+$")) {
                    wifiConfig.wepKeys[0] = pack_pwd;
                } else {
                    wifiConfig.wepKeys[0] = "\"".concat(pack_pwd).concat("\"");
                }

                wifiConfig.wepTxKeyIndex = 0;
            } else if (security.toUpperCase().contains("WPA")) {
                Log.d(TAG, "Configuring WPA");

                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

                // The PSK is always quoted, so it is read as a passphrase, not as a hex key.
                wifiConfig.preSharedKey = "\""+ pack_pwd +"\"";
            } else {
                Log.d(TAG, "Configuring OPEN network");
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedAuthAlgorithms.clear();
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            }

            // Not checked; enablePackNetWork then looks the network up by SSID from the saved
            // list.
            int mAddNetWorkId = wifiManager.addNetwork(wifiConfig);

            Log.d(TAG, "Add result " + mAddNetWorkId);
            // Uses the field, not the local copy taken from the scan entry; in enablePackWifi the
            // two are equal because the entry was matched on it.
            enablePackNetWork(this.pack_ssid);
        } catch (Exception e) {
            Log.e(TAG,e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Disconnects and then walks every saved network. The pack network is enabled with
     * disableOthers set to true, and every other network is disabled explicitly so the device
     * cannot fall back to it.
     */
    private void enablePackNetWork(String packssid){
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // The resulting DISCONNECTED broadcast for the old network is ignored by the receiver,
        // because that SSID is not the pack.
        wifiManager.disconnect();//COMPLETED-->>DISCONNECTED-->>ASSOCIATING
        for (WifiConfiguration existingConfig : configuredNetworks) {
            String str=existingConfig.SSID;
            if(str!=null && str.equals("\""+packssid+"\"")) {
                Log.d(TAG,"WifiConfiguration SSID: " +existingConfig.SSID+", PWD:"+existingConfig.wepKeys+", networkId:"+existingConfig.networkId);
                // Records whether enabling succeeded; the receiver reads this to avoid starting a
                // second connection.
                is_connecting_pack = wifiManager.enableNetwork(existingConfig.networkId, true);
            } else {
                Log.d(TAG, "disableNetwork:" + existingConfig.SSID);
                wifiManager.disableNetwork(existingConfig.networkId);
            }
        }
    }

    /**
     * Reconnects to the network remembered by getConnWifiCon; it does nothing if none was
     * captured.
     */
    public void ConnectFormerWifi(){
        if(mWifiConfiguration!=null){
            wifiManager.enableNetwork(mWifiConfiguration.networkId, true);
            Log.d(TAG,"enableNetwork:"+mWifiConfiguration.networkId);
        }
    }

    /**
     * Finds the saved configuration of the network connected now and remembers it in
     * mWifiConfiguration. Both sides are compared in quoted form, and it returns null when Wi-Fi
     * is not connected or nothing matches.
     */
    WifiConfiguration getConnWifiCon(){
        if(IsWifiConnect()){
            Log.d(TAG,"wifi is connected");
            WifiInfo info = wifiManager.getConnectionInfo();
            String networkSSID = info.getSSID();

            Log.d(TAG,"networkSSID="+networkSSID);

            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

            for (WifiConfiguration existingConfig : configuredNetworks) {
                String str=existingConfig.SSID;
                if(str!=null && str.equals(networkSSID)){
                    mWifiConfiguration = existingConfig;
                    Log.d(TAG,"select ssid:"+existingConfig.SSID);
                    return mWifiConfiguration;
                }
            }
        }
        return null;
    }

    /**
     * Hides the dialogs and stops any running scan thread at its next pass, but does not reset the
     * other fields.
     */
    public void onPause() {
        Log.d(TAG,"onPause");
        hideDialog();
        is_progress_dialog_canceled=true;

    }


}
