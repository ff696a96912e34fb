/*
 * Sends asynchronous HTTP requests through one shared OkHttp client with 8-second connect and read
 * timeouts. Each enqueue method builds a request whose cache control forces a network fetch and
 * hands it to the client's dispatcher. The given Callback then fires later on an OkHttp worker
 * thread, not on the caller's thread. Bodies are JSON (fixed story fields, a raw string, or a
 * string map) or URL-encoded form fields, and enqueuePost picks between the map-based paths by a
 * numeric type code. JSON bodies are written to the log at error level before sending.
 */
package com.gardario.android.foxshow.util;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
    /**
     * Created lazily; volatile so that the double-checked locking in getHttpClient publishes a
     * fully built client to other threads.
     */
    private volatile static OkHttpClient httpClient;
    /**
     * The utf-8 charset in this media type is what RequestBody.create uses to encode string
     * bodies.
     */
    private final static MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * Only callers that see null take the class lock, and the inner check makes sure a single
     * client is built even when several threads race here first.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (HttpUtil.class) {
                if (httpClient == null) {
                    httpClient = new OkHttpClient.Builder()
                            .connectTimeout(8000L, TimeUnit.MILLISECONDS)
                            .readTimeout(8000L, TimeUnit.MILLISECONDS)
                            .build();
                }
            }
        }
        return httpClient;
    }

    /**
     * Numbers go in as JSON numbers and strings as JSON strings. With org.json, a null string
     * argument removes its key instead of writing a JSON null.
     */
    public static void enqueuePostStory(String url, String story_id, long timestamp, long duration, String stream, String user_id, String t_peer_id, int format, int language, int sample_rate, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("story_id", story_id);
            json.put("duration", duration);
            json.put("format", format);
            json.put("language", language);
            json.put("sample_rate", sample_rate);
            json.put("stream", stream);
            json.put("timestamp", timestamp);
            json.put("user_id", user_id);
            json.put("t_peer_id", t_peer_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String body = json.toString();
        Logger.error("Okhttp3Utils", "doPostEnqueueByRequestBody: body = " + body);
        RequestBody requestBody = RequestBody.create(jsonMediaType, body);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(requestBody);
        Request request = requestBuilder.build();
        OkHttpClient client = getHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Sends the given string as-is with the JSON media type; nothing here parses or validates it.
     */
    public static void enqueuePostJson(String url, String json, Callback callback) {
        Logger.error("Okhttp3Utils", "doPostEnqueueByJsonStr: url = " + url + ", body = " + json);
        RequestBody requestBody = RequestBody.create(jsonMediaType, json);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(requestBody);
        Request request = requestBuilder.build();
        OkHttpClient client = getHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Each map entry becomes one URL-encoded form field in the POST body.
     */
    private static void enqueuePostForm(String url, Map<String, String> formBodyParam, Callback callback) {
        FormBody.Builder fromBodyBuilder = new FormBody.Builder();
        for (String key : formBodyParam.keySet()) {
            String value = formBodyParam.get(key);
            fromBodyBuilder.add(key, value);
        }
        FormBody formBody = fromBodyBuilder.build();

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(formBody);
        Request request = requestBuilder.build();
        OkHttpClient client = HttpUtil.getHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * A null map is rejected with an explicit NullPointerException before any request is built. A
     * type code other than 17 or 18 falls through both branches: nothing is sent and the callback
     * is never called.
     */
    public static void enqueuePost(String url, Map<String, String> formBodyParam, Callback callback, int formDataType) {
        if (formBodyParam == null) {
            throw new NullPointerException("formBodyParam is null");
        }
        // 17: send as form fields, 18: send as a JSON object
        if (formDataType == 17) {
            enqueuePostForm(url, formBodyParam, callback);
        } else if (formDataType == 18) {
            enqueuePostMapAsJson(url, formBodyParam, callback);
        }
    }

    /**
     * Plain GET with no body, using the same forced-network cache control and the shared client.
     */
    public static void enqueueGet(String url, Callback callback) {
        Request.Builder fromBodyBuilder = new Request.Builder();
        fromBodyBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        fromBodyBuilder.url(url);
        Request request = fromBodyBuilder.build();
        OkHttpClient client = getHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Every value is put as a string, so a map value such as "5" arrives as the JSON string "5",
     * not the number 5.
     */
    private static void enqueuePostMapAsJson(String url, Map<String, String> formBodyParam, Callback callback) {
        JSONObject json = new JSONObject();
        for (String key : formBodyParam.keySet()) {
            String value = formBodyParam.get(key);
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String body = json.toString();
        Logger.error("Okhttp3Utils", "doPostEnqueueByRequestBody: body = " + body);
        RequestBody requestBody = RequestBody.create(jsonMediaType, body);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(requestBody);
        Request request = requestBuilder.build();
        OkHttpClient client = getHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }
}
