/*
 * Runs the device pairing flow against a control server on background AsyncTasks and reports
 * progress to whichever recorder activity is in use. `doRequestConfigInfoTask` posts to the
 * server's config endpoint and parses the reply into this class. If the reply reports success but
 * its server addresses differ from those in SharedPreferences, it stores the new ones and
 * schedules an app relaunch. Otherwise it starts `PairCodeTask` with the stored settings.
 * `PairCodeTask` waits for the message pipe, posts the pairing request and shows the parsed
 * result. The Context passed in must be a RecorderActivity or OldRecorderActivity, because the UI
 * helpers cast it.
 */
package com.gardario.android.foxshow.model;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.zxing.client.android.HttpCallback;
import com.google.zxing.client.android.HttpHelper;
import com.google.zxing.client.android.PairErrorInfo;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TVUCCTokenInfo {

  private static final String TAG = TVUCCTokenInfo.class.getSimpleName();

  /**
   * Success is signalled only by the exact string "0x0". Any other value, including null, takes
   * the error branch of `parseTVUCCTokenInfo`.
   */
  @SerializedName("errorCode")
  @Expose
  private String errorCode;

  /**
   * On success this carries the server addresses and ports that `parseTVUCCTokenInfo` compares
   * with, and saves into, SharedPreferences.
   */
  @SerializedName("errorInfo")
  @Expose
  private SuperTokenInfo errorInfo;

  /**
   * The arguments reach `doInBackground` in the order (base URL, device-info JSON, pair code,
   * phone, description). The callbacks may fire from the worker thread, so both forward to helpers
   * that switch to the UI thread.
   */
  public static void doPairCodeTask(final Context context, String ccBaseUrl, String deviceName,
      String pairCode, String phone, String description) {
    PairCodeTask task = new PairCodeTask(context, new HttpCallback() {
      @Override
      public void popResultInfo(final String prompt) {
        popMsgOnMainWindow(context, prompt);
      }

      @Override
      public void showDebugInfo(final String message) {
        showMsgInDebugWindow(context, message);
      }
    });
    task.execute(ccBaseUrl, deviceName, pairCode, phone, description);
  }

  /**
   * The task receives (pairCode, "host:port"). What happens next is decided in `onPostExecute` on
   * the main thread.
   */
  public static void doRequestConfigInfoTask(final Context context, SharedPreferences prefs,
      String pairCode,
      String ccHostPort) {
    RequestConfigInfoTask task = new RequestConfigInfoTask(context, prefs, new HttpCallback() {
      @Override
      public void popResultInfo(final String prompt) {
        popMsgOnMainWindow(context, prompt);
      }

      @Override
      public void showDebugInfo(final String message) {
        showMsgInDebugWindow(context, message);
      }
    });
    task.execute(pairCode, ccHostPort);
  }

  /**
   * Casts the context to Activity and then to one recorder class, chosen by
   * `TvuUtils.useNewRecorder`. A context of any other type fails at runtime. The `runOnUiThread`
   * call lets this run from `doInBackground`.
   */
  private static void popMsgOnMainWindow(Context context, final String prompt) {
    ((Activity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (TvuUtils.useNewRecorder) {
          ((RecorderActivity) context).getMessageView().showMessage(prompt);
        } else {
          ((OldRecorderActivity) context).getMessageView().showMessage(prompt);
        }
      }
    });
  }

  /**
   * Follows the same routing as `popMsgOnMainWindow`. The new recorder appends the text to its
   * log, and the old one shows it in its debug view.
   */
  private static void showMsgInDebugWindow(Context context, final String msg) {
    ((Activity) context).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (TvuUtils.useNewRecorder) {
          ((RecorderActivity) context).appendLog(msg);
        } else {
          ((OldRecorderActivity) context).showDebugInfo(msg);
        }
      }
    });
  }

  public String getErrorCode() {
    return errorCode;
  }

  public SuperTokenInfo getErrorInfo() {
    return errorInfo;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public void setErrorInfo(SuperTokenInfo errorInfo) {
    this.errorInfo = errorInfo;
  }

  public static class RequestConfigInfoTask extends
      AsyncTask<CharSequence, Void, CharSequence> {

    private Context context;
    private HttpCallback httpCallback;
    private SharedPreferences prefs;
    /**
     * Starts as the connection-failed text. It is replaced by the server-error text only when a
     * reply was parsed but did not report success.
     */
    private String errorMsg;
    /**
     * Set in `doInBackground` and read later on the main thread, when pairing starts or the
     * relaunch intent is built.
     */
    private String requestCode;
    private String requestUrl;

    RequestConfigInfoTask(Context context, SharedPreferences prefs, HttpCallback httpCallback) {
      this.context = context;
      this.prefs = prefs;
      this.httpCallback = httpCallback;
      errorMsg = context.getString(R.string.str_connection_failed);
    }

    @Override
    protected CharSequence doInBackground(CharSequence... args) {
      requestCode = String.valueOf(args[0]);
      String hostPort = String.valueOf(args[1]);
      CharSequence response = null;
      requestUrl = "http://" + hostPort + "/tvucc/token_enviroment.action";
      httpCallback.showDebugInfo("RequestConfigInfo url=" + requestUrl);
      try {
        response = HttpHelper.doPost(requestUrl, "");
      } catch (IOException e) {
        httpCallback.showDebugInfo("RequestConfigInfo exception = " + e.getMessage());
      }
      return response;
    }

    @Override
    protected void onPostExecute(CharSequence result) {
      // A null result becomes the string "null". Gson parses that to a null object, so a failed
      // request ends in the connection-failed prompt.
      parseTVUCCTokenInfo(String.valueOf(result));

      httpCallback.showDebugInfo("RequestConfigInfo result = " + result);
    }

    private void parseTVUCCTokenInfo(String json) {
      Logger.debug(TAG, "parseTVUCCTokenInfo: " + json);
      TVUCCTokenInfo tokenInfo = null;
      try {
        tokenInfo = new Gson().fromJson(json, TVUCCTokenInfo.class);
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
      }

      if (tokenInfo != null && "0x0".equals(tokenInfo.getErrorCode())) {
        // The current settings are read with built-in defaults. If nothing has been stored yet,
        // the server values are compared against those defaults.
        String psIp = prefs.getString("PEER_SERVICE_IP", "transport.example");
        int psPort = prefs.getInt("PEER_SERVICE_PORT", 3970);
        String msgPipeIp = prefs.getString("MSG_PIPE_IP", "msgpipe.example");
        int msgPipePort = prefs.getInt("MSG_PIPE_PORT", 80);
        String redisTokenIp = prefs.getString("TOKEN_IP", "token.example");
        int redisTokenPort = prefs.getInt("TOKEN_PORT", 80);
        String blobIp = prefs.getString("BLOB_IP", "blob.example");
        int blobPort = prefs.getInt("BLOB_PORT", 80);
        String alertUrl = prefs.getString("ALERT_URL", "http://cc.example/cc/newAlertPage.jsp");
        String userUrl = prefs.getString("USER_SERVICE_URL", "http://userservice.example/userservice");
        String tpcUrl = prefs.getString("TPC_URL", "http://tpsvc.example/tp/tr/TransferServlet");
        String tvuMeUrl = prefs.getString("TVUME_URL", "http://www.me.example/meservice");
        String tpdsUrl = prefs.getString("TPDS_URL", "http://tpsvc.example/tp/tr/TransferServlet");
        String webRtcUrl = prefs.getString("VOIP_URL", "http://rtc.example:9001/");

        // 服务器配置有变化时保存新配置并重启应用
        if (!(psIp.equals(tokenInfo.getErrorInfo().getPsIP())
            && tokenInfo.getErrorInfo().getPsPort() == psPort
            && msgPipeIp.equals(tokenInfo.getErrorInfo().getMsgPipeIP())
            && tokenInfo.getErrorInfo().getMsgPipePort() == msgPipePort
            && redisTokenIp.equals(tokenInfo.getErrorInfo().getTokenIP())
            && tokenInfo.getErrorInfo().getTokenPort() == redisTokenPort
            && blobIp.equals(tokenInfo.getErrorInfo().getBlobIP())
            && tokenInfo.getErrorInfo().getBlobPort() == blobPort
            && alertUrl.equals(tokenInfo.getErrorInfo().getAlertUrl())
            && userUrl.equals(tokenInfo.getErrorInfo().getUserUrl())
            && tpcUrl.equals(tokenInfo.getErrorInfo().getTpcUrl())
            && tvuMeUrl.equals(tokenInfo.getErrorInfo().getTvuMeUrl())
            && tpdsUrl.equals(tokenInfo.getErrorInfo().getTpdsUrl())
            && webRtcUrl.equals(tokenInfo.getErrorInfo().getWebRTCUrl()))) {
          // Saves every server value and switches "MODE" to "Custom". `apply()` writes to disk
          // asynchronously, but later `prefs` reads in this process already see the new values.
          prefs.edit()
              .putString("MODE", "Custom")
              .putString("PEER_SERVICE_IP",
                  tokenInfo.getErrorInfo().getPsIP())
              .putInt("PEER_SERVICE_PORT",
                  tokenInfo.getErrorInfo().getPsPort())
              .putString("MSG_PIPE_IP",
                  tokenInfo.getErrorInfo().getMsgPipeIP())
              .putInt("MSG_PIPE_PORT",
                  tokenInfo.getErrorInfo().getMsgPipePort())
              .putString("TOKEN_IP",
                  tokenInfo.getErrorInfo().getTokenIP())
              .putInt("TOKEN_PORT",
                  tokenInfo.getErrorInfo().getTokenPort())
              .putString("BLOB_IP",
                  tokenInfo.getErrorInfo().getBlobIP())
              .putInt("BLOB_PORT",
                  tokenInfo.getErrorInfo().getBlobPort())
              .putString("ALERT_URL",
                  tokenInfo.getErrorInfo().getAlertUrl())
              .putString("USER_SERVICE_URL",
                  tokenInfo.getErrorInfo().getUserUrl())
              .putString("TPC_URL",
                  tokenInfo.getErrorInfo().getTpcUrl())
              .putString("TVUME_URL",
                  tokenInfo.getErrorInfo().getTvuMeUrl())
              .putString("TPDS_URL",
                  tokenInfo.getErrorInfo().getTpdsUrl())
              .putString("VOIP_URL",
                  tokenInfo.getErrorInfo().getWebRTCUrl())
              .apply();

          // The new settings take effect only after a restart. This dialog therefore offers only
          // OK, which sends a notification and schedules a relaunch of the app's launch activity.
          AlertDialog dialog = new AlertDialog.Builder(context)
              .setTitle(R.string.str_prompt)
              .setMessage(R.string.str_restart)
              .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  TvuUtils.sendNotification(context, 0x10, R.drawable.ic_launcher,
                      context.getString(R.string.str_title_restart_app),
                      context.getString(R.string.str_message_restart_app));
                  Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                      context.getPackageName());  //重启应用
                  intent.setAction(Intent.ACTION_VIEW);
                  intent.setFlags(
                      Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                          | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                  intent.setData(Uri.parse(requestUrl + "?pairCode=" + requestCode));
                  // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so
                  // repeated confirmations leave only one scheduled launch.
                  PendingIntent pendingIntent = PendingIntent.getActivity(context, 291,
                      intent,
                      PendingIntent.FLAG_CANCEL_CURRENT);
                  AlarmManager alartmManager = (AlarmManager) context
                      .getSystemService(Context.ALARM_SERVICE);
                  // The launch fires about 2 seconds after the click. Finishing the current
                  // activity first lets the new task start clean.
                  alartmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000,
                      pendingIntent);
                  if (context instanceof Activity) {
                    ((Activity) context).finish();
                  }
                }
              })
              .create();

          // Neither the back key nor an outside touch can dismiss the dialog. The only way out is
          // the restart path.
          dialog.setCancelable(false);
          dialog.setCanceledOnTouchOutside(false);
          dialog.show();
        } else { // 服务器配置未变，直接配对
          // The settings already match the server, so pairing starts at once with the stored base
          // URL, device info, phone and description. Phone and description may be null;
          // `PairCodeTask` turns empty values into "".
          doPairCodeTask(context, SettingPanelView.ccBaseUrl(prefs),
              SettingPanelView.buildDeviceInfoJson(context), requestCode,
              prefs.getString("TVUCC_PHONE", null),
              prefs.getString("TVUCC_DESCRIPTION", null));
        }
      } else {
        // A parsed reply whose errorCode is not "0x0" shows the server-error text. An unparsable
        // or absent reply keeps the connection-failed text.
        if (tokenInfo != null) {
          errorMsg = context.getString(com.google.zxing.client.android.R.string.str_server_error);
        }
        httpCallback.popResultInfo(errorMsg);
      }
    }
  }

  /**
   * The pairing request runs only after the engine reports the message pipe connected. The waiting
   * dialog is shown in `onPreExecute` and dismissed in `onPostExecute`.
   */
  public static class PairCodeTask extends AsyncTask<CharSequence, Void, CharSequence> {

    private Context mContext;
    private HttpCallback httpCallback;
    private JSONObject jsonObject;
    /**
     * Defaults to an error payload carrying the connection-failed text. If the POST or the JSON
     * building fails, this payload is what reaches `PairErrorInfo.parseQRCodeErrorInfo`.
     */
    private CharSequence pairResult;

    public PairCodeTask(Context context, HttpCallback httpCallback) {
      this.mContext = context;
      this.httpCallback = httpCallback;
      pairResult = "{errorInfo:\"" + this.mContext.getString(R.string.str_connection_failed)
          + "\"}";
    }

    @Override
    protected CharSequence doInBackground(CharSequence... args) {
      // Polls once per second. After the 10th failed check (about 10 seconds) it returns null,
      // which `onPostExecute` treats as a timeout. If the pipe is connected at the 3rd check, the
      // loop has slept twice. An interrupt only logs, and the wait continues.
      int flag = 0;
      while (!TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        flag++;
        if (flag == 10) {
          return null;
        }
      }
      String ccBaseUrl = String.valueOf(args[0]);
      String url = ccBaseUrl + "/token_pair.action";
      try {
        // args[1] must be a JSON object string. The code, phone and description are added under
        // dotted keys, and null or empty values are sent as "". An invalid body raises
        // JSONException and leaves the default `pairResult`.
        String body = args[1].toString();
        jsonObject = new JSONObject(body);
        jsonObject.put("tokenCode.code", TextUtils.isEmpty(args[2]) ? "" : args[2]);
        jsonObject.put("tokenDevice.phone", TextUtils.isEmpty(args[3]) ? "" : args[3]);
        jsonObject.put("tokenDevice.description", TextUtils.isEmpty(args[4]) ? "" : args[4]);
        Logger.debug(TAG, "doInBackground: url = " + url
            + ",body = " + jsonObject.toString());
        if (httpCallback != null) {
          httpCallback.showDebugInfo(
              "PairCode url = " + url + ",body = " + jsonObject.toString());
        }
        pairResult = HttpHelper.doPost(url, jsonObject.toString());
      } catch (IOException e) {
        if (httpCallback != null) {
          httpCallback.showDebugInfo("PairCode exception = " + e.getMessage());
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return pairResult;
    }

    @Override
    protected void onPostExecute(CharSequence result) {
      Logger.debug(TAG, "onPostExecute: result= " + result);
      // Dismisses the waiting dialog that `onPreExecute` may have shown. This happens before any
      // result handling, so the dialog closes on every path.
      if (mContext instanceof RecorderActivity) {
        ((RecorderActivity) mContext).getWaitingDialog().dismissIfShowing();
      } else if (mContext instanceof OldRecorderActivity) {
        ((OldRecorderActivity) mContext).getWaitingDialog().dismissIfShowing();
      }

      // `doInBackground` returns null only after the pipe wait runs out. The disconnected message
      // is shown only if the pipe is still down at this point.
      if (result == null) {
        if (!TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
          popMsgOnMainWindow(mContext, mContext.getString(R.string.msgpipe_disconnected));
        }
        return;
      }

      if (httpCallback != null) {
        httpCallback.showDebugInfo("PairCode Result = " + result);
      }

      // Turns the server reply, or the default error payload, into user-facing text for the
      // main-window prompt.
      String prompt = PairErrorInfo.parseQRCodeErrorInfo(mContext, result.toString());

      if (httpCallback != null) {
        httpCallback.popResultInfo(prompt);
      }
    }

    @Override
    protected void onPreExecute() {
      // Runs on the main thread before `doInBackground`. It shows the waiting dialog only when the
      // pipe is not yet connected, because only then does the background task sleep.
      if (mContext instanceof RecorderActivity) {
        if (!TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
          ((RecorderActivity) mContext).getWaitingDialog().showWithMessage(
              mContext.getString(R.string.token_is_ongoing));
        }
      } else if (mContext instanceof OldRecorderActivity) {
        if (!TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
          ((OldRecorderActivity) mContext).getWaitingDialog().showWithMessage(
              mContext.getString(R.string.token_is_ongoing));
        }
      }
    }
  }
}
