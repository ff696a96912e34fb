/*
 * Parses a JSON document of service endpoints and compares it with the endpoints already stored in
 * SharedPreferences. When they differ, it overwrites the stored values, marks the mode as Custom
 * and asks the user to restart. parseEnhancedTokenInfo drives the flow: Gson fills a
 * SuperTokenInfo through the @SerializedName keys, and the getters feed an eleven-way comparison
 * against the stored preferences. Only a mismatch triggers the write and the restart dialog. A
 * parse failure is reported through a recorder activity's message view instead.
 */
package com.gardario.android.foxshow.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.zxing.client.android.R;
import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.PopMessageView;

public final class SuperTokenInfo {

    @Expose
    @SerializedName("PSIP")
    private String psIP;

    @Expose
    @SerializedName("PSPort")
    private Integer psPort;

    @Expose
    @SerializedName("TokenIP")
    private String tokenIP;

    @Expose
    @SerializedName("AlertUrl")
    private String alertUrl;

    @Expose
    @SerializedName("TPDS")
    private String tpdsUrl;

    @Expose
    @SerializedName("TokenPort")
    private Integer tokenPort;

    @Expose
    @SerializedName("BlobPort")
    private Integer blobPort;
    @Expose
    @SerializedName("BlobIP")
    private String blobIP;
    @Expose
    @SerializedName("WebRTC")
    private String webRTCUrl;
    @Expose
    @SerializedName("MSGPipeIP")
    private String msgPipeIP;
    @Expose
    @SerializedName("UserUrl")
    private String userUrl;
    @Expose
    @SerializedName("TPCUrl")
    private String tpcUrl;
    @Expose
    @SerializedName("MSGPipePort")
    private Integer msgPipePort;
    /**
     * tpdsUrl, webRTCUrl and tvuMeUrl are parsed and exposed through getters, but
     * parseEnhancedTokenInfo neither compares nor stores them.
     */
    @Expose
    @SerializedName("TVUMe")
    private String tvuMeUrl;

    /**
     * The context must be able to show dialogs, since a mismatch opens an AlertDialog on it. Parse
     * failures can be reported only when the context is a RecorderActivity or OldRecorderActivity.
     */
    public static void parseEnhancedTokenInfo(final Context context, SharedPreferences sharedPreferences, String enhancedTokenInfo) {
        // Empty or null input returns at once, leaving preferences untouched and showing nothing.
        if (TextUtils.isEmpty(enhancedTokenInfo)) {
            return;
        }

        SuperTokenInfo tokenInfo = null;
        // Malformed JSON raises JsonSyntaxException, which is only printed. tokenInfo then stays
        // null, so the next branch handles it like any other parse failure.
        try {
            Gson gson = new Gson();
            tokenInfo = gson.fromJson(enhancedTokenInfo, SuperTokenInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        // Only the two recorder activities expose a message view; with any other context the
        // failure ends here without a message.
        if (tokenInfo == null) {
            PopMessageView popMessageView;
            if (context instanceof RecorderActivity) {
                popMessageView = ((RecorderActivity) context).getMessageView();
            } else if (context instanceof OldRecorderActivity) {
                popMessageView = ((OldRecorderActivity) context).getMessageView();
            } else {
                return;
            }
            popMessageView.showMessageRes(R.string.str_server_error);
            return;
        }

        // Defaults apply when a key has never been written, so a first run compares the JSON
        // against these built-in endpoints. These keys must match the ones written below, or every
        // call would see a difference.
        String peerServiceIP = sharedPreferences.getString("PEER_SERVICE_IP", "transport.service.example");
        int peerServicePort = sharedPreferences.getInt("PEER_SERVICE_PORT", 3970);
        String msgPipeIP = sharedPreferences.getString("MSG_PIPE_IP", "msgpipe.service.example");
        int msgPipePort = sharedPreferences.getInt("MSG_PIPE_PORT", 80);
        String tokenIP = sharedPreferences.getString("TOKEN_IP", "token.service.example");
        int tokenPort = sharedPreferences.getInt("TOKEN_PORT", 80);
        String blobIP = sharedPreferences.getString("BLOB_IP", "blob.service.example");
        int blobPort = sharedPreferences.getInt("BLOB_PORT", 80);
        String alertUrl = sharedPreferences.getString("ALERT_URL", "http://cc.service.example/alert/newAlertPage.jsp");
        String userServiceUrl = sharedPreferences.getString("USER_SERVICE_URL", "http://user.service.example/userservice");
        String tpcUrl = sharedPreferences.getString("TPC_URL", "http://tpsvc.service.example/tp/tr/TransferServlet");

        // All eleven checks must pass to skip the update, and the Integer ports unbox so they
        // compare by value. Every compared getter is dereferenced, so each of these JSON keys has
        // to be present. Example: a stored TOKEN_PORT of 80 against a TokenPort of 8080 fails one
        // check and takes the else branch.
        if (tokenInfo.getPsIP().equals(peerServiceIP) && tokenInfo.getPsPort() == (peerServicePort)
                && tokenInfo.getMsgPipeIP().equals(msgPipeIP) && tokenInfo.getMsgPipePort() == (msgPipePort)
                && tokenInfo.getTokenIP().equals(tokenIP) && tokenInfo.getTokenPort() == (tokenPort)
                && tokenInfo.getBlobIP().equals(blobIP) && tokenInfo.getBlobPort() == (blobPort)
                && tokenInfo.getAlertUrl().equals(alertUrl) && tokenInfo.getUserUrl().equals(userServiceUrl)
                && tokenInfo.getTpcUrl().equals(tpcUrl)) {
            /* Address same, do nothing */
        } else {
            // All eleven endpoint values are rewritten together, not only the ones that changed,
            // and MODE is set to Custom. apply() updates the in-memory preferences at once and
            // writes to disk in the background, so the values are in place before the user can
            // confirm the restart.
            sharedPreferences.edit()
                    .putString("MODE", "Custom")
                    .putString("PEER_SERVICE_IP", tokenInfo.getPsIP())
                    .putInt("PEER_SERVICE_PORT", tokenInfo.getPsPort())
                    .putString("MSG_PIPE_IP", tokenInfo.getMsgPipeIP())
                    .putInt("MSG_PIPE_PORT", tokenInfo.getMsgPipePort())
                    .putString("TOKEN_IP", tokenInfo.getTokenIP())
                    .putInt("TOKEN_PORT", tokenInfo.getTokenPort())
                    .putString("BLOB_IP", tokenInfo.getBlobIP())
                    .putInt("BLOB_PORT", tokenInfo.getBlobPort())
                    .putString("ALERT_URL", tokenInfo.getAlertUrl())
                    .putString("USER_SERVICE_URL", tokenInfo.getUserUrl())
                    .putString("TPC_URL", tokenInfo.getTpcUrl())
                    .apply();
            // The dialog is shown on the passed context. The notification and broadcast happen
            // only if the user presses the positive button; dismissing the dialog still leaves the
            // new values saved.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(com.gardario.android.tvutalkshow.R.string.str_prompt)
                    .setMessage(com.gardario.android.tvutalkshow.R.string.str_restart)
                    .setPositiveButton(com.gardario.android.tvutalkshow.R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A restart notification is posted first, then the DELAY_RESTART_APP
                            // broadcast is sent; this method itself does not restart anything.
                            TvuUtils.sendNotification(context, 16, com.gardario.android.tvutalkshow.R.drawable.ic_launcher,
                                    context.getString(com.gardario.android.tvutalkshow.R.string.str_title_restart_app),
                                    context.getString(com.gardario.android.tvutalkshow.R.string.str_message_restart_app));
                            context.sendBroadcast(new Intent("DELAY_RESTART_APP"));
                        }
                    }).show();
        }
    }

    public String getAlertUrl() {
        return alertUrl;
    }

    public String getBlobIP() {
        return blobIP;
    }

    /**
     * Port getters return Integer, which is null when the key was absent from the JSON.
     */
    public Integer getBlobPort() {
        return blobPort;
    }

    public String getMsgPipeIP() {
        return msgPipeIP;
    }

    public Integer getMsgPipePort() {
        return msgPipePort;
    }

    public String getPsIP() {
        return psIP;
    }

    public Integer getPsPort() {
        return psPort;
    }

    public String getTokenIP() {
        return tokenIP;
    }

    public Integer getTokenPort() {
        return tokenPort;
    }

    public String getTpcUrl() {
        return tpcUrl;
    }

    public String getTpdsUrl() {
        return tpdsUrl;
    }

    public String getTvuMeUrl() {
        return tvuMeUrl;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public String getWebRTCUrl() {
        return webRTCUrl;
    }

    public void setAlertUrl(String alertUrl) {
        this.alertUrl = alertUrl;
    }

    public void setBlobIP(String blobIP) {
        this.blobIP = blobIP;
    }

    public void setBlobPort(Integer blobPort) {
        this.blobPort = blobPort;
    }

    public void setMsgPipeIP(String msgPipeIP) {
        this.msgPipeIP = msgPipeIP;
    }

    public void setMsgPipePort(Integer msgPipePort) {
        this.msgPipePort = msgPipePort;
    }

    public void setPsIP(String psIP) {
        this.psIP = psIP;
    }

    public void setPsPort(Integer psPort) {
        this.psPort = psPort;
    }

    public void setTokenIP(String tokenIP) {
        this.tokenIP = tokenIP;
    }

    public void setTokenPort(Integer tokenPort) {
        this.tokenPort = tokenPort;
    }

    public void setTpcUrl(String tpcUrl) {
        this.tpcUrl = tpcUrl;
    }

    public void setTpdsUrl(String tpdsUrl) {
        this.tpdsUrl = tpdsUrl;
    }

    public void setTvuMeUrl(String tvuMeUrl) {
        this.tvuMeUrl = tvuMeUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public void setWebRTCUrl(String webRTCUrl) {
        this.webRTCUrl = webRTCUrl;
    }
}
