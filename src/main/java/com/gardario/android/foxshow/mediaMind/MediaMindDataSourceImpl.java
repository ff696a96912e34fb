/*
 * Singleton that records audio, turns the finished recording into base64 and exchanges data with a
 * story server over HTTP. Results go back both through a DataCallback and as event-bus messages.
 * setRecordParams supplies the encoder settings that startRecording hands to a new AudioRecorder,
 * writeAudioData feeds that recorder, and stopRecording keeps the encoded file path and duration
 * that postAudioFile later reads through encodeAudioFileBase64. Request bodies are built from the
 * engine's peer id, the app key and an MD5 signature, and results arrive later through an okhttp
 * Callback rather than on return.
 */
package com.gardario.android.foxshow.mediaMind;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.model.MediaMindStoryListBean;
import com.gardario.android.foxshow.recorder.AudioRecorder;
import com.gardario.android.foxshow.util.HttpUtil;
import com.gardario.android.foxshow.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class MediaMindDataSourceImpl implements MediaMindDataSource {

    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a reference
     * to a half-built instance.
     */
    private static volatile MediaMindDataSourceImpl instance;

    /**
     * Non-null only between startRecording and stopRecording; writeAudioData drops data while it
     * is null.
     */
    private AudioRecorder recorder;

    /**
     * Filled by stopRecording from the recorder and read by postAudioFile and
     * encodeAudioFileBase64, so they hold the last finished recording until the next stop.
     */
    private long audioDuration;
    private String audioFilePath;
    /**
     * Set by setRecordParams and read only when startRecording creates a recorder; sampleRate is
     * also sent with the audio upload.
     */
    private int sampleRate;
    private int channelConfig;
    private int bitRate;

    /**
     * Wraps a type and text in a MediaMindEventMsg; the post is skipped when the holder has no
     * event bus yet.
     */
    private void postMsg(MediaMindEventBusMsgType type, String value) {
        EventBus eventBus = EventBusHolder.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(new MediaMindEventMsg(type, value));
        }
    }

    private MediaMindDataSourceImpl() {
    }

    /**
     * The unsynchronized check keeps later calls lock-free, and the second check inside the lock
     * stops two threads that both saw null from each creating an instance.
     */
    public static MediaMindDataSourceImpl getInstance() {
        if (instance == null) {
            synchronized (MediaMindDataSourceImpl.class) {
                if (instance == null) {
                    instance = new MediaMindDataSourceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Encoded the audio file to base64 Str.
     *
     * @return base64 Str
     */
    public String encodeAudioFileBase64() {
        // Stays empty if the path is null or reading fails, which postAudioFile treats as nothing
        // to upload.
        String res = "";
        String filePath = audioFilePath;
        byte[] buffer = new byte[1024];
        try {
            FileInputStream fis = new FileInputStream(filePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = fis.read(buffer)) >= 0) {
                bos.write(buffer, 0, n);
            }
            // Base64.DEFAULT wraps the output with line breaks every 76 characters.
            res = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            fis.close();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Must be called before startRecording to take effect, because these values are read only when
     * a new recorder is created.
     */
    public void setRecordParams(int bitRate, int sampleRate, int channelConfig) {
        this.bitRate = bitRate;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
    }

    /**
     * Sends the device position as hand-built JSON, with TvuUtils.longitude and latitude read at
     * call time and inserted as raw numbers.
     */
    public void postLocation(String url, long uidNumber, DataCallback callback) {
        String peerId = TVUEngine.getInstance().native_get_peerID();
        // Drops the first two characters of the peer id; with uidNumber 42 and a remaining id of
        // 1234 the uid becomes 01-1234-0000000000000042.
        peerId = peerId.substring(2);
        String uid = String.format(Locale.getDefault(), "01-%s-%016d", peerId, uidNumber);
        String json = "{" +
                "\"peer_id\":\"" + peerId + "\"," +
                "\"uid\":\"" + uid + "\"," +
                "\"gps_info\":{\"lon\":" + TvuUtils.longitude + ",\"lat\":" + TvuUtils.latitude + "}," +
                "\"timestamp\":" + System.currentTimeMillis() + "," +
                "\"version_num\":1" +
                "}";
        HttpUtil.enqueuePostJson(url, json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("MediaMindDateSource", "onPostLocation---onFailure: onPostLocation--" + e.getMessage());
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body here consumes it, so the Response handed to onSuccess already
                // has its body read.
                Logger.error("MediaMindDateSource", "onPostLocation---onResponse: " + response.body().string());
                callback.onSuccess(response);
            }
        });
    }

    /**
     * Signs the request with the MD5 of appSignature followed by the same millisecond timestamp
     * sent in the body, so both must come from one timeStamp value.
     */
    public void getStoryList(String url, DataCallback callback) {
        Map<String, String> map = new HashMap<>();
        long timeStamp = System.currentTimeMillis();
        map.put("tid", TvuUtils.normalizeHex(TVUEngine.getInstance().native_get_peerID()));
        map.put("appkey", TvuUtils.appKey);
        map.put("timestamp", String.valueOf(timeStamp));
        map.put("signature", TvuUtils.hashString("MD5", TvuUtils.appSignature + timeStamp));
        // The debug message carries the whole request body, including the signature.
        postMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_HTTP_REQUEST_DEBUG_INFO, "onGetStoryList url = " + url + ", body = " + map);
        HttpUtil.enqueuePost(url, map, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.error("MediaMindDateSource", "onGetStoryList---onFailure: onGetStoryList ---" + e.getMessage());
                callback.onFailure(e);
                postMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_HTTP_REQUEST_DEBUG_INFO, "onGetStoryList onFailure = " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                // A non-200 status only posts the status code, and the callback is not called in
                // that case.
                if (code != 200) {
                    postMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_GET_STORY_LIST_REQUEST_ERROR, String.valueOf(code));
                } else {
                    Logger.error("MediaMindDateSource", "onGetStoryList---onResponse: code = " + code);
                    Gson gson = new Gson();
                    String jsonString = response.body().string();
                    MediaMindStoryListBean bean = gson.fromJson(jsonString, MediaMindStoryListBean.class);
                    String errorCode = bean.getErrorCode();
                    Logger.error("MediaMindDateSource", "onGetStoryList---onResponse: errorCode = " + errorCode);
                    // The server reports success as the string 0x0; any other error code goes to
                    // the event bus instead of the callback, while the raw JSON is still posted
                    // for debugging.
                    if (!errorCode.equals("0x0")) {
                        postMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_GET_STORY_LIST_SERVER_ERROR, errorCode);
                    } else {
                        callback.onSuccess(bean);
                    }
                    postMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_HTTP_REQUEST_DEBUG_INFO, "onGetStoryList onResponse = " + jsonString);
                }
            }
        }, 18);
    }

    /**
     * Links a story to this device's uid, and returns without calling the callback when bean is
     * null.
     */
    public void bindStoryId(String url, MediaMindStoryListBean.ContentBean bean, long uidNumber, DataCallback callback) {
        if (bean == null) return;
        Map<String, String> map = new HashMap<>();
        String storyId = bean.getId();
        String peerId = TVUEngine.getInstance().native_get_peerID();
        peerId = peerId.substring(2);
        // Builds the same 01-peer-number uid as postLocation, with the number zero-padded to 16
        // digits.
        String uid = String.format("%016d", uidNumber);
        uid = "01-" + peerId + "-" + uid;
        Logger.error("MediaMindDateSource", "onBindStoryIdAndUUID: uuid = " + uid);
        Logger.error("MediaMindDateSource", "onBindStoryIdAndUUID: bean.getTitle = " + bean.getTitle());
        map.put("storyId", storyId);
        map.put("uid", uid);
        map.put("appkey", TvuUtils.appKey);
        // Here uidNumber, not the clock, is both the signed value and the timestamp field.
        map.put("signature", TvuUtils.hashString("MD5", TvuUtils.appSignature + uidNumber));
        map.put("timestamp", String.valueOf(uidNumber));
        postMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_HTTP_REQUEST_DEBUG_INFO, "onBindStoryIdAndUUID url = " + url + ", body = " + map);
        HttpUtil.enqueuePost(url, map, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.error("MediaMindDateSource", "onGetStoryList---onFailure: onBindStoryIdAndUUID--" + e.getMessage());
                callback.onFailure(e);
                postMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_HTTP_REQUEST_DEBUG_INFO, "onBindStoryIdAndUUID onFailure = " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (code != 200) {
                    postMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_BIND_STORY_ID_REQUEST_ERROR, String.valueOf(code));
                } else {
                    Gson gson = new Gson();
                    String jsonString = response.body().string();
                    // The story list type is used only to read the error code from the reply.
                    MediaMindStoryListBean errorBean = gson.fromJson(jsonString, MediaMindStoryListBean.class);
                    String errorCode = errorBean.getErrorCode();
                    Logger.error("MediaMindDateSource", "onGetStoryList---onResponse: errorCode = " + errorCode);
                    if (!errorCode.equals("0x0")) {
                        postMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_BIND_STORY_ID_SERVER_ERROR, errorCode);
                    } else {
                        // On success the callback receives the Response, whose body was already
                        // read above, rather than a parsed bean.
                        callback.onSuccess(response);
                    }
                    postMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_HTTP_REQUEST_DEBUG_INFO, "onBindStoryIdAndUUID onResponse = " + jsonString);
                }
            }
        }, 18);
    }

    /**
     * Uploads the last recording kept by stopRecording under the given story; unlike bindStoryId,
     * there is no null check on bean.
     */
    public void postAudioFile(String url, MediaMindStoryListBean.ContentBean bean, DataCallback callback) {
        String storyId = bean.getId();
        // The peer id minus its first two characters is sent as both appKey and channelName.
        String appKey = TVUEngine.getInstance().native_get_peerID();
        appKey = appKey.substring(2);
        long duration = audioDuration;
        String channelName = appKey;
        long timeStamp = System.currentTimeMillis();

        // 音频数据
        String audioData = encodeAudioFileBase64();
        // Nothing is sent and the callback is never called when no file content was read.
        if (TextUtils.isEmpty(audioData)) return;
        HttpUtil.enqueuePostStory(url, storyId, timeStamp, duration, audioData, appKey, channelName, 3, 0, sampleRate, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.error("MediaMindDateSource", "onPostAudioFile---onFailure: onPostAudioFile--" + e.getMessage());
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Logger.error("MediaMindDateSource", "onPostAudioFile---onResponse: " + response.body().string());
                callback.onSuccess(response);
            }
        });
    }

    /**
     * Data passed before startRecording or after stopRecording is dropped.
     */
    public void writeAudioData(byte[] data) {
        if (recorder != null) {
            recorder.queueAudioData(data);
        }
    }

    /**
     * Reuses an existing recorder by calling startRecorder on it again. If no encoder codec is
     * found, the message type itself rather than a MediaMindEventMsg is posted and nothing starts.
     */
    public void startRecording() {
        if (recorder == null) {
            try {
                recorder = new AudioRecorder(bitRate, sampleRate, channelConfig);
            } catch (NotFindEncodeCodecException e) {
                EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                if (eventBus != null) {
                    eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_NOT_FIND_SPECIFIC_CODEC_TIP);
                }
                return;
            }
        }
        recorder.startRecorder();
    }

    /**
     * The file path and duration must be read after stopRecorder and before the reference is
     * cleared; clearing it makes the next startRecording build a fresh recorder.
     */
    public void stopRecording() {
        if (recorder != null) {
            recorder.stopRecorder();
            audioFilePath = recorder.getEncodeFilePath();
            audioDuration = recorder.getRecorderTime();
            recorder = null;
        }
    }
}
