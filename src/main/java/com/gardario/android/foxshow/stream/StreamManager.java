/*
 * Singleton client for the stream service. init must run first, because preferences, the service
 * URL and error toasts all use the stored application context. Each request posts JSON through the
 * shared OkHttp client, and post hands the raw reply to a lambda on OkHttp's worker thread, where
 * gson parses it; network failures and bad JSON become a toast. startPush remembers its request so
 * stopPush and resumePush can reuse it until clearCache forgets it, and pushing records whether
 * the server last accepted a start.
 */
package com.gardario.android.foxshow.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.gardario.android.foxshow.model.ContentBean;
import com.gardario.android.foxshow.model.DestinationBean;
import com.gardario.android.foxshow.model.DestinationListBean;
import com.gardario.android.foxshow.model.ResultBean;
import com.gardario.android.foxshow.model.StreamingActionBean;
import com.gardario.android.foxshow.util.HttpUtil;
import com.gardario.android.foxshow.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Push destinations of the signed-in account and the push to one of them, over the account's
 * REST service (TVUME_URL in the CONFIGURATION preferences). Requests carry the session set at
 * sign-in; an answer with error code "0x0" is a success, any other shows its error text.
 */
public class StreamManager {
    private static final String TAG = "StreamManager";
    private static final String SUCCESS = "0x0";
    private static StreamManager instance;

    // The destinations of the last list fetched, read by the stream dialog's list.
    public static List<ContentBean> contentList;

    private final Gson gson = new Gson();
    private Context context;
    private String session;
    /**
     * volatile because it is written on OkHttp's callback thread and read from the UI thread.
     */
    private volatile boolean pushing;
    private StreamingActionBean lastAction;
    private String lastType;

    /**
     * synchronized so two threads asking at the same moment cannot each create an instance.
     */
    public static synchronized StreamManager getInstance() {
        if (instance == null) {
            instance = new StreamManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Only the application context is kept, so this long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public void setSession(String session) {
        this.session = session;
    }

    public SharedPreferences getStreamConfigPrefs() {
        return context.getSharedPreferences("stream_configuration", Context.MODE_PRIVATE);
    }

    private String serviceUrl(String path) {
        // The base URL is re-read on every request, so a changed TVUME_URL applies to the next
        // call.
        return context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE)
                .getString("TVUME_URL", "http://www.chatsite.example/chatservice") + path;
    }

    private String timestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    public void fetchDestinationList() {
        DestinationBean bean = new DestinationBean();
        bean.setSession(session);
        bean.setTimestamp(timestamp());
        post("/stream/destinations", gson.toJson(bean), body -> {
            DestinationListBean list = gson.fromJson(body, DestinationListBean.class);
            // On any error the earlier contentList stays, so the dialog keeps the last good list.
            if (list != null && SUCCESS.equals(list.getErrorCode())) {
                contentList = list.getContent();
            } else {
                // A reply that gson parses to null, such as an empty body, is shown raw.
                showError(list == null ? body : list.getErrorInfo());
            }
        });
    }

    public void startPush(StreamingActionBean bean, String type) {
        bean.setSession(session);
        bean.setTimestamp(timestamp());
        // Stored before the request, so stopPush and resumePush have the action even if this start
        // fails.
        lastAction = bean;
        lastType = type;
        post("/stream/start", gson.toJson(bean), body -> {
            ResultBean result = gson.fromJson(body, ResultBean.class);
            if (result != null && SUCCESS.equals(result.getErrorCode())) {
                // Set only on a success answer; a failed start leaves pushing as it was.
                pushing = true;
            } else {
                showError(result == null ? body : result.getErrorMessage());
            }
        });
    }

    /** Stops the running push; the destination is kept so resumePush can start it again. */
    public void stopPush() {
        if (lastAction == null) {
            return;
        }
        lastAction.setTimestamp(timestamp());
        // Any reply body, success or error, marks the push stopped; a network failure only shows
        // the error and leaves pushing unchanged.
        post("/stream/stop", gson.toJson(lastAction), body -> pushing = false);
    }

    /** Starts the last push again if it is not running (after coming back to the screen). */
    public void resumePush() {
        if (lastAction != null && !pushing) {
            // startPush stamps the stored action with the current session and a fresh timestamp
            // before posting it again.
            startPush(lastAction, lastType);
        }
    }

    public boolean isPushing() {
        return pushing;
    }

    public void setPushing(boolean pushing) {
        this.pushing = pushing;
    }

    public void clearCache() {
        lastAction = null;
        lastType = null;
        pushing = false;
    }

    public void releaseHttpClient() {
        // Cancels every queued and running call of the shared client, not only the ones made here;
        // OkHttp reports each cancelled call through onFailure, which shows a toast.
        HttpUtil.getHttpClient().dispatcher().cancelAll();
    }

    public void showError(final String message) {
        Logger.error(TAG, "showError: " + message);
        if (context == null) {
            return;
        }
        // Toasts must be shown on the main thread, while showError is mostly called from OkHttp's
        // callbacks.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    private interface Answer {
        void onBody(String body);
    }

    private void post(String path, String json, final Answer answer) {
        HttpUtil.enqueuePostJson(serviceUrl(path), json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Logger.debug(TAG, call.request().url() + " -> " + body);
                try {
                    answer.onBody(body);
                } catch (JsonSyntaxException e) {
                    showError(body);
                }
            }
        });
    }
}
