/*
 * Runs the story-binding and audio recording flow as one lazily created shared instance.
 * attachActivity must run first, because it stores the activity, the screen size and the
 * CONFIGURATION preferences that the dialogs and URL-building methods read. Story lists are
 * fetched through the presenter and shown in a half-screen dialog, and the chosen story is bound
 * by saveStoryPair. A receiver status checker thread and a repeating location post run alongside.
 * Results and errors reach the UI as EventBus posts rather than return values, and isRecording
 * lets audio buffers through only between startRecording and stopRecording.
 */
package com.gardario.android.foxshow.mediaMind;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.component.MediaMindStoryView;
import com.gardario.android.foxshow.model.MediaMindStoryListBean;
import com.gardario.android.foxshow.util.HttpUtil;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.ThreadPoolUtil;
import com.gardario.android.tvutalkshow.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaMindController {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile MediaMindController instance = null;

    private Activity activity = null;

    /**
     * Created once in the constructor; every network and recorder call is passed to it.
     */
    private MediaMindPresenter2 presenter = null;
    /**
     * Checker thread for the receivers of the selected story; startReceiverCheck replaces it and
     * saveStoryPair drops it.
     */
    private RLiveStatusChecker receiverThread = null;

    private MediaMindStoryView storyView = null;

    private boolean isRecording = false;

    private SharedPreferences preferences = null;

    /**
     * Story id parsed from the last scanned tag; showStoryList preselects it.
     */
    private String selectedStoryId = null;

    /**
     * Handle of the repeating location post; it is null when nothing is scheduled, and
     * startPostLocation relies on that.
     */
    private ScheduledFuture<?> postLocationFuture = null;

    private Dialog storyListDialog = null;
    private Dialog voiceRecordingDialog = null;

    /**
     * Story passed to startReceiverCheck; startLive does nothing while this is null.
     */
    private MediaMindStoryListBean.ContentBean selectedContent = null;

    /**
     * Captured in attachActivity; the story list dialog uses half of each value.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    private MediaMindController() {
        if (presenter == null) {
            presenter = new MediaMindPresenter2();
        }
    }

    public static MediaMindController getInstance() {
        if (instance == null) {
            synchronized (MediaMindController.class) {
                if (instance == null) {
                    instance = new MediaMindController();
                }
            }
        }
        return instance;
    }

    // Extracts the story id from a tag of the form "STORY-<id> ..."
    public String parseStoryId(String rid) {
        if (TextUtils.isEmpty(rid)) {
            return null;
        }
        // For "STORY-42 abc", splitting on "-" gives ["STORY", "42 abc"], and splitting the second
        // part on a space yields "42". "STORY-42-7" also yields "42", while "STORY" alone or
        // "SHOW-1" returns null.
        String[] words = rid.split("-");
        if (words[0].equals("STORY") && words.length > 1) {
            return words[1].split(" ")[0];
        }
        return null;
    }

    public void dismissVoiceRecordingDialog() {
        // The field is cleared only when the dialog was showing.
        if (voiceRecordingDialog.isShowing()) {
            voiceRecordingDialog.dismiss();
            voiceRecordingDialog = null;
        }
    }

    /**
     * Forwards the level to the running checker; a level of 0 also unbinds the story and stops
     * location posting.
     */
    public void onRecordingLevel(int level) {
        if (receiverThread != null) {
            receiverThread.setLiveStatus(level);
        }

        if (level == 0) {
            unbindUuid();
        }
    }

    public void setEncodeParams(int bitRate, int sampleRate, int channelConfig) {
        presenter.setEncodeParams(bitRate, sampleRate, channelConfig);
    }

    /**
     * The activity must implement RequestIFrameCallback because it is cast and registered with the
     * engine; any other activity makes the cast throw ClassCastException.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;

        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        preferences = activity.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);

        TVUEngine.getInstance().setNativeRequestIframeInterface((RequestIFrameCallback) activity);
    }

    public void uploadAudio(MediaMindStoryListBean.ContentBean selectedContent) {
        String url = preferences.getString("METADATA_URL", "http://metadata.example") + ":" + preferences.getInt("MSG_METADATA_PORT", 8571) + "/metadataproto.MetadataUploader.PushAudio";
        presenter.uploadAudio(url, selectedContent);
    }

    public void showStoryList(MediaMindStoryListBean bean) {
        // A missing or empty list posts GET_NULL_STORY_LIST and shows no dialog.
        if (bean == null || bean.getContent() == null || bean.getContent().size() == 0) {
            EventBus eventBus = EventBusHolder.getInstance().getEventBus();
            if (eventBus != null) {
                eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_GET_NULL_STORY_LIST);
            }
            return;
        }
        storyView = new MediaMindStoryView(activity);
        storyView.setDate(bean.getContent());
        if (!TextUtils.isEmpty(selectedStoryId)) {
            storyView.setSelectItem(selectedStoryId);
        }
        // For example, a 1920x1080 screen gives the dialog content 960x540.
        int width = screenWidth / 2;
        int height = screenHeight / 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        storyListDialog = new MediaMindDialog(activity, R.style.dialog_show_story_list);
        storyListDialog.setContentView(storyView, params);
        storyListDialog.show();
    }

    public void sendAudioData(byte[] buff) {
        // Buffers that arrive outside startRecording/stopRecording are dropped.
        if (!isRecording) {
            return;
        }
        presenter.sendAudioData(buff);
    }

    public void requestStoryList() {
        // The list arrives later as an EventBus post from the presenter, not from this call.
        String url = preferences.getString("MEDIAMIND_URL", "http://stories.example") + "/mma/getAllStoryListByTid";
        presenter.loadStoryList(url);
    }

    public void startReceiverCheck(MediaMindStoryListBean.ContentBean contentBean) {
        // Stored before the receivers are validated, so startLive can use this story even when no
        // receiver is usable.
        selectedContent = contentBean;
        String receivers = contentBean.getReceivers();
        EventBus eventBus = EventBusHolder.getInstance().getEventBus();
        if (TextUtils.isEmpty(receivers)) {
            if (eventBus != null) {
                eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_NOT_USEFUL_RECEIVER);
            }
            return;
        }
        // Receivers are separated by semicolons: "r1;r2" gives two ids, while ";" or ";;" give an
        // empty array because Java drops trailing empty strings.
        String[] rIds = receivers.split(";");
        if (rIds.length == 0) {
            if (eventBus != null) {
                eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_NOT_USEFUL_RECEIVER);
            }
            return;
        }

        // The old checker reference is dropped and a new thread is started, because a Java Thread
        // can be started only once.
        if (receiverThread != null) {
            receiverThread = null;
        }
        receiverThread = new RLiveStatusChecker("checkRThread");
        receiverThread.setRIds(rIds);
        receiverThread.start();
    }

    public void onStoryTagScanned(String rid) {
        // Only a tag that parses to a story id triggers a new story list fetch.
        selectedStoryId = parseStoryId(rid);
        if (!TextUtils.isEmpty(selectedStoryId)) {
            requestStoryList();
        }
    }

    public void dismissStoryListDialog() {
        if (storyListDialog != null) {
            storyListDialog.dismiss();
            storyListDialog = null;
        }
    }

    public void startLive(String url) {
        if (selectedContent == null || TextUtils.isEmpty(url)) {
            return;
        }

        Map<String, String> headers = new HashMap<>();
        String storyId = selectedContent.getId();
        // Drops the first two characters of the engine's peer id.
        String tid = TVUEngine.getInstance().native_get_peerID().substring(2);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TIdHex", tid);
            jsonObject.put("StoryId", storyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String bodyData = jsonObject.toString();
        Logger.error("MediaMindModuleApi", "mediaMindStartLive: bodyData = " + bodyData);

        // The JSON payload travels in the Data header, not in the request body.
        headers.put("ContentType", "application/json");
        headers.put("OperationType", "300");
        headers.put("Data", bodyData);

        HttpUtil.enqueuePost(url, headers, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Logger.error("MediaMindModuleApi", "onResponse: body = " + body);
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    String errorCode = jsonObject.getString("ErrorCode");
                    Logger.error("MediaMindModuleApi", "onResponse: errorCode = " + errorCode);
                    // "0x0" counts as success. Any other code posts LIVE_ERROR with a localized
                    // reason, and codes not matched below keep the unknown-error text.
                    if (!errorCode.equals("0x0")) {
                        String errorReason = activity.getString(R.string.tvu_mm_live_error_unknown);
                        switch (errorCode) {
                            case "0x80000000":
                                errorReason = activity.getString(R.string.tvu_mm_live_error_unknown);
                                break;
                            case "0x80000001":
                                errorReason = activity.getString(R.string.tvu_mm_live_error_notID);
                                break;
                            case "0x80000002":
                                errorReason = activity.getString(R.string.tvu_mm_live_error_live_with_other);
                                break;
                            case "0x80000003":
                                errorReason = activity.getString(R.string.tvu_mm_live_error_status_error);
                                break;
                        }
                        if (EventBusHolder.getInstance().getEventBus() != null) {
                            EventBusHolder.getInstance().getEventBus().post(new MediaMindEventMsg(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_LIVE_ERROR, errorReason));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 18);
    }

    /**
     * Returns false when no checker exists.
     */
    public boolean isReceiverChecking() {
        if (receiverThread != null) {
            return receiverThread.isSearching();
        }
        return false;
    }

    public void saveStoryPair() {
        // Does nothing until a story list dialog has been shown; it binds the item selected in
        // that view.
        if (storyView != null) {
            String url = preferences.getString("MEDIAMIND_URL", "http://stories.example") + "/mma/saveStoryPair";
            MediaMindStoryListBean.ContentBean contentBean = storyView.getmSelectContentBean();
            presenter.bindStory(url, contentBean);

            if (receiverThread != null) {
                try {
                    // Waits at most 20 ms for the checker to end, then drops the reference either
                    // way.
                    receiverThread.join(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                receiverThread = null;
            }
        }
    }

    public void insertUuid() {
        // The engine timestamp becomes the UUID that the presenter sends with bind and location
        // requests; the event then asks the UI for an I-frame.
        long t = TVUEngine.getInstance().getTimestampForMediaMindUUID();
        Logger.error("MediaMindModuleApi", "onInsertUUID: time =" + t);
        presenter.setTimestamp(t);
        EventBus eventBus = EventBusHolder.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_REQUEST_I_FRAME);
        }
    }

    public void unbindUuid() {
        Logger.error("MediaMindModuleApi", "onUnbindUUID: ");
        EventBus eventBus = EventBusHolder.getInstance().getEventBus();
        if (eventBus != null) {
            // The unbind debug event carries timestamp 0.
            eventBus.post(new MediaMindMessage(0, MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_DEBUG_INFO_UNBIND_STORY));
        }
        stopPostLocation();
    }

    public void showVoiceRecordingDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View voiceRecording = inflater.inflate(R.layout.layout_media_mind_voice_recording, null);
        // A new dialog is built on each call and pinned to the top centre of the screen.
        voiceRecordingDialog = new Dialog(activity, R.style.dialog_show_story_list);
        voiceRecordingDialog.setContentView(voiceRecording);
        Window voiceRecordingWindow = voiceRecordingDialog.getWindow();
        voiceRecordingWindow.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        voiceRecordingDialog.show();
    }

    public void startPostLocation() {
        // Cancelling first means a repeated call reschedules instead of stacking tasks; the
        // timestamp is also refreshed.
        stopPostLocation();
        if (postLocationFuture == null) {
            Logger.debug("MediaMindModuleApi", "startPostLocation: ");
            long t = TVUEngine.getInstance().getTimestampForMediaMindUUID();
            Logger.error("MediaMindModuleApi", "onInsertUUID: time =" + t);
            presenter.setTimestamp(t);

            postLocationFuture = ThreadPoolUtil.getInstance().getScheduledExecutor().scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Preferences are read again on each run, so changes apply to the next post,
                    // which comes immediately and then every 300 seconds.
                    String metadataUrl = preferences.getString("METADATA_URL", "http://metadata.example");
                    int metadataPort = preferences.getInt("MSG_METADATA_PORT", 8571);
                    String requestUrl = String.format(Locale.getDefault(), "%s:%d%s", metadataUrl, metadataPort, "/metadataproto.MetadataUploader.PushSlot");
                    presenter.postLocation(requestUrl);
                }
            }, 0, 300, TimeUnit.SECONDS);
        }
    }

    public void startRecording() {
        isRecording = true;
        presenter.startRecorder();
    }

    public void stopPostLocation() {
        // Clears the handle so that startPostLocation can schedule again; cancel(true) interrupts
        // a post that is running.
        if (postLocationFuture != null && !postLocationFuture.isCancelled()) {
            postLocationFuture.cancel(true);
            postLocationFuture = null;
            Logger.debug("MediaMindModuleApi", "stopPostLocation: cancel to Post Location");
        }
    }

    public void stopRecording() {
        isRecording = false;
        presenter.stopRecorder();
    }
}
