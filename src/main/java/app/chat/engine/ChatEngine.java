/*
 * Wraps the native chat engine for signing in, binding the device, starting and stopping a live
 * session and listing rooms, and keeps a metadata store and a preferences file in static fields.
 * The constructor must run first, because it sets the statics that login, getPreferences and the
 * metadata methods read; before that they meet null. login registers the device, signs in, sets
 * heartbeat info, fetches user info, binds the device, then stores the session in SessionManager
 * and preferences. startLive, stopLive and bindDevice later read that session and the peer id back
 * from SessionManager.
 */
package app.chat.engine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TVUApplication;
import com.gardario.android.foxshow.chat.SessionManager;
import com.gardario.android.foxshow.chat.TSBCustomChatGroupUser;
import com.gardario.android.foxshow.component.MetaDataItem;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.stream.StreamManager;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.util.List;

public class ChatEngine {

    private static final String TAG_CHAT_ENGINE = "TVUChatEngine";

    /**
     * Shared by all callers and replaced each time a ChatEngine is constructed; null until the
     * first construction.
     */
    public static TSBCustomChatGroupUser.DatabaseHelper chatGroupUser;

    /**
     * Only one of these two is set, chosen by TvuUtils.useNewRecorder in the constructor; login
     * reads the same flag to pick which one to update, so the flag must hold the same value for
     * both.
     */
    private RecorderActivity recorderActivity;
    private OldRecorderActivity oldRecorderActivity;

    private Context context;

    private static SharedPreferences preferences;

    /**
     * The context must be the recorder activity that matches TvuUtils.useNewRecorder, or the cast
     * throws ClassCastException.
     */
    public ChatEngine(Context context, Handler handler) {
        this.context = context;
        if (TvuUtils.useNewRecorder) {
            recorderActivity = (RecorderActivity) context;
        } else {
            oldRecorderActivity = (OldRecorderActivity) context;
        }
        ChatEngine.chatGroupUser = new TSBCustomChatGroupUser.DatabaseHelper(this.context);
        ChatEngine.preferences = this.context.getSharedPreferences("personal_data",
                Context.MODE_PRIVATE);
    }

    /**
     * Calls native only when both the given session and the stored peer id are non-empty and
     * returns its code; otherwise it returns 0 without any native call.
     */
    public static long bindDevice(String Session) {
        byte[] error_info = new byte[64];
        long responseCode;
        String error;
        String str_peerid = SessionManager.getPeerId();
        if (!TextUtils.isEmpty(Session) && !TextUtils.isEmpty(str_peerid)) {
            responseCode = TVUEngine.getInstance().native_chat_bind_device(Session, str_peerid,
                    error_info);
            // The native side writes text into the fixed buffer; trim strips the trailing zero
            // bytes, since String.trim removes every leading and trailing char at or below U+0020.
            error = new String(error_info).trim();
            Logger.debug(TAG_CHAT_ENGINE, "bind_device====>responseCode:" + TvuUtils.parseHexSuffix(responseCode)
                    + ", error_info:" + error);
            return responseCode;
        } else {
            Logger.debug(TAG_CHAT_ENGINE, "session or peerid is null, can not bind device");
        }
        return 0;
    }

    public static void resetChatGroup() {
        ChatEngine.chatGroupUser.clearMetadata();
    }

    /**
     * Runs the native call on a new low-priority thread so the caller is not blocked; ctx must be
     * an Activity of the recorder type that matches the flag, or the casts fail.
     */
    public static void startLive(final Context ctx) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                byte[] error_info = new byte[64];
                long responseCode;
                String error;
                String str_peerid;
                String str_session = SessionManager.getSession();
                str_peerid = SessionManager.getPeerId();
                if (!TextUtils.isEmpty(str_session) && !TextUtils.isEmpty(str_peerid)) {
                    responseCode = TVUEngine.getInstance().native_chat_start_live(str_session, str_peerid,
                            error_info);
                    error = new String(error_info).trim();
                    final String finalError = error;
                    final long finalResponseCode = responseCode;
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (TvuUtils.useNewRecorder) {
                                if (finalResponseCode != 0L) {
                                    ((RecorderActivity) ctx).getMessageView().showMessage(finalError);
                                }
                            } else {
                                if (finalResponseCode != 0L) {
                                    ((OldRecorderActivity) ctx).getMessageView().showMessage(finalError);
                                }
                            }
                        }
                    });
                    Logger.debug(TAG_CHAT_ENGINE, "start_live====>responseCode:" + TvuUtils.parseHexSuffix(responseCode)
                            + ", error_info:" + error);
                } else {
                    Logger.debug(TAG_CHAT_ENGINE, "session or peerid is null, can not start live");
                }

            }
        }, "Thread-chat_start_live").start();
    }

    /**
     * Same device name and version lookup as registerDevice, but it also sends the given token to
     * native through native_set_t_info.
     */
    public static void setTerminalInfo(Context ctx, String str_gcm_token) {
        String t_name = SettingPanelView.deviceName(ctx);
        String build_version = null;
        try {
            // If the package lookup throws, build_version stays null and is passed on as null.
            build_version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG_CHAT_ENGINE, "set_t_info===>t_name:" + t_name + ", build_version:" + build_version + ", gcmToken:"
                + str_gcm_token);
        TVUEngine.getInstance().native_set_t_info(t_name, build_version, "Android_T", str_gcm_token, "tvuanywhere");
    }

    public static void addChatListener(MetaDataItem change) {
        ChatEngine.chatGroupUser.insertMetadata(change);
    }

    /**
     * Runs synchronously on the caller's thread. It returns the login code if login fails,
     * otherwise the code from native_chat_get_info, so 0 means both calls succeeded.
     */
    public long login(String username, String pwd) {
        SharedPreferences.Editor editor = ChatEngine.preferences.edit();

        // Fixed output buffers filled by native: session and user id 64 bytes, cookie 8, token
        // 256; longer values are cut to these sizes.
        byte[] str_session = new byte[64];
        byte[] error_info = new byte[64];
        byte[] user_id = new byte[64];
        byte[] cookie = new byte[8];
        byte[] token = new byte[256];
        long responseCode;
        String session, error;
        String md5_pwd = TvuUtils.encodePassword(pwd);
        Logger.debug(TAG_CHAT_ENGINE, "======native_login=====");
        // Device info is uploaded before the login call on every attempt, whether or not login
        // succeeds.
        ChatEngine.registerDevice(this.context);
        responseCode = TVUEngine.getInstance().native_chat_login(username, md5_pwd, str_session, token,
                error_info);

        session = new String(str_session).trim();
        String rongToken = new String(token).trim();
        error = new String(error_info).trim();

        if (responseCode == 0L) {
            Logger.debug(TAG_CHAT_ENGINE, "Chat login success");
            // Heartbeat info is set right after login, even if the following info request then
            // fails.
            ChatEngine.setTVUMeInfo(session);
            // Reuses error_info, so the login error text read earlier is overwritten here; the
            // failure log below reads the buffer again.
            responseCode = TVUEngine.getInstance().native_chat_get_info(session, user_id, cookie,
                    error_info);
            if (responseCode == 0L) {
                Logger.debug(TAG_CHAT_ENGINE, "Chat get personal info success");
                // Passes the fresh session directly, because SessionManager still holds the old
                // one until the lines below; the returned code is ignored.
                ChatEngine.bindDevice(session);
                if (TvuUtils.useNewRecorder) {
                    recorderActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recorderActivity.getStatusTextView().setText(context.getString(R.string.sign_out));
                        }
                    });
                } else {
                    oldRecorderActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            oldRecorderActivity.getCountText().setText(context.getString(R.string.sign_out));
                        }
                    });
                }
                // The user id returned by the native layer is stored as the session's user id,
                // which isLoggedIn requires.
                String token2 = new String(user_id).trim();
                // SessionManager is updated only after both native calls succeed, so a failed
                // login leaves the previous session values in place.
                SessionManager.setEmail(username);
                SessionManager.setUserId(token2);
                SessionManager.setSession(session);
                StreamManager.getInstance().setSession(session);
                Logger.error(TAG_CHAT_ENGINE, "login device success====>email:" + username);
                editor.putString("SESSION", session);
                editor.putString("rongcloud_token", rongToken);
                // commit writes synchronously on this thread and returns only after the write
                // finishes.
                editor.commit();
            } else {
                Logger.debug(TAG_CHAT_ENGINE, "Chat get personal info failed:"
                        + TvuUtils.parseHexSuffix(responseCode) + ", erro_info:"
                        + new String(error_info).trim());
            }
        } else {
            Logger.debug(TAG_CHAT_ENGINE, "Chat login fail====>reponseCode:"
                    + TvuUtils.parseHexSuffix(responseCode) + ", erro_info:" + error);
        }
        return responseCode;
    }

    public static SharedPreferences getPreferences() {
        return ChatEngine.preferences;
    }

    /**
     * Same thread and UI-posting pattern as startLive; on success the UI thread also calls
     * native_stop_transfer, and on failure it shows the error instead.
     */
    public static void stopLive(final Context ctx) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                byte[] error_info = new byte[64];
                // Pre-set to 0, but it is only read after the native call assigns it.
                long responseCode = 0l;
                String error, str_session;
                String str_peerid;

                str_session = SessionManager.getSession();
                str_peerid = SessionManager.getPeerId();

                if (!TextUtils.isEmpty(str_session) && !TextUtils.isEmpty(str_peerid)) {
                    responseCode = TVUEngine.getInstance().native_chat_stop_live(str_session, str_peerid,
                            error_info);
                    error = new String(error_info).trim();
                    final String finalError = error;
                    final long finalResponseCode = responseCode;
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalResponseCode != 0L) {
                                if (TvuUtils.useNewRecorder) {
                                    ((RecorderActivity) ctx).getMessageView().showMessage(finalError);
                                } else {
                                    ((OldRecorderActivity) ctx).getMessageView().showMessage(finalError);
                                }
                            } else {
                                TVUEngine.getInstance().native_stop_transfer();
                            }
                        }
                    });
                    Logger.debug(TAG_CHAT_ENGINE, "stop_live====>responseCode:" + TvuUtils.parseHexSuffix(responseCode)
                            + ", error_info:" + error);
                } else {
                    Logger.debug(TAG_CHAT_ENGINE, "session or peerid is null, can not stop live");
                }
            }
        }, "Thread-chat_stop_live").start();

    }

    /**
     * Takes the base URL stored under TVUME_URL in the application prefs, or the default, and
     * appends the path; a stored value "X" is sent as "X/heartbeat", and a trailing slash in X
     * gives a double slash.
     */
    public static void setTVUMeInfo(String str_session) {
        SharedPreferences prefs = TVUApplication.getPrefs();
        String tvume_url = prefs.getString("TVUME_URL",
                "http://media.example/service");
        tvume_url += "/heartbeat";
        TVUEngine.getInstance().native_set_tvume_info(str_session, tvume_url);
        Logger.debug(TAG_CHAT_ENGINE, "set TVUMe info success! url = " + tvume_url);

    }

    /**
     * When logged in, prepends the TVUME entry unless the list already contains that text
     * anywhere; for example a native "A,B" becomes "TVUME,A,B". A null native result becomes ""
     * and is never prefixed.
     */
    public static String getRoomList() {
        String roomList = TVUEngine.getInstance().native_get_R_list();
        if (SessionManager.isLoggedIn()) {
            if (roomList != null && !roomList.contains("TVUME"))
                roomList = "TVUME," + roomList;
        }
        return roomList == null ? "" : roomList;
    }

    /**
     * Uploads the device name, app version and a fixed platform label; the version is null if the
     * package lookup fails.
     */
    public static void registerDevice(Context ctx) {
        String t_name = SettingPanelView.deviceName(ctx);
        String build_version = null;
        try {
            build_version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Logger.debug(TAG_CHAT_ENGINE, "register_device===>t_name:" + t_name + ", build_version:" + build_version);
        TVUEngine.getInstance().UploadDeviceInfo(t_name, build_version, "Android_T");
    }

    /**
     * Reads through the static helper, so a ChatEngine must have been constructed first.
     */
    public static List<MetaDataItem> getChatGroupUsers() {
        return ChatEngine.chatGroupUser.queryMetadata();
    }

}
