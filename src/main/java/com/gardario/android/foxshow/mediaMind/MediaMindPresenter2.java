/*
 * Connects the controller to the MediaMindDataSourceImpl singleton. Recorder control and audio
 * writes pass straight through. Network calls report their outcome by posting message types or
 * beans on the shared EventBus when one exists. A single timestamp, set by the controller, is sent
 * as the UUID by bindStory and postLocation.
 */
package com.gardario.android.foxshow.mediaMind;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.model.MediaMindStoryListBean;
import com.gardario.android.foxshow.util.Logger;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class MediaMindPresenter2 implements MediaMindView {

    /**
     * -1 means unset; bindStory replaces any non-positive value with a fresh engine timestamp.
     */
    private long timestamp = -1;

    public void startRecorder() {
        Logger.error("MediaMindPresenter", "onStartRecorder: ");
        MediaMindDataSourceImpl.getInstance().startRecording();
    }

    public void setEncodeParams(int bitRate, int sampleRate, int channelConfig) {
        MediaMindDataSourceImpl.getInstance().setRecordParams(bitRate, sampleRate, channelConfig);
    }

    public void setTimestamp(long t) {
        this.timestamp = t;
    }

    public void loadStoryList(String url) {
        MediaMindDataSourceImpl.getInstance().getStoryList(url, new MediaMindDataSource.DataCallback() {
            @Override
            public void onSuccess(Object obj) {
                EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                if (eventBus != null) {
                    // The result is cast to MediaMindStoryListBean, so the data source must
                    // deliver that type.
                    eventBus.post((MediaMindStoryListBean) obj);
                }
            }

            @Override
            public void onFailure(IOException e) {
                EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                if (eventBus != null) {
                    eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_NET_ERROR);
                }
            }
        });
    }

    public void bindStory(String url, MediaMindStoryListBean.ContentBean selectedContent) {
        if (timestamp < 0 || timestamp == 0) {
            long t = TVUEngine.getInstance().getTimestampForMediaMindUUID();
            setTimestamp(t);
        }
        EventBus eventBus = EventBusHolder.getInstance().getEventBus();
        if (eventBus != null) {
            // The debug event carries the timestamp that the bind request is about to use.
            eventBus.post(new MediaMindMessage(timestamp, MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_DEBUG_INFO_BIND_STORY));
        }
        MediaMindDataSourceImpl.getInstance().bindStoryId(url, selectedContent, timestamp, new MediaMindDataSource.DataCallback() {
            @Override
            public void onSuccess(Object obj) {
                EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                if (eventBus != null) {
                    eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_BIND_STORY_ID_SUCCESS);
                }
            }

            @Override
            public void onFailure(IOException e) {
                EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                if (eventBus != null) {
                    eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_NET_ERROR);
                }
            }
        });
    }

    public void sendAudioData(byte[] rawData) {
        MediaMindDataSourceImpl.getInstance().writeAudioData(rawData);
    }

    public void stopRecorder() {
        Logger.error("MediaMindPresenter", "onStopRecorder: ");
        MediaMindDataSourceImpl.getInstance().stopRecording();
    }

    public void postLocation(String url) {
        // Sends whatever timestamp is current, which is -1 if none was set; the outcome is not
        // reported.
        MediaMindDataSourceImpl.getInstance().postLocation(url, timestamp, new MediaMindDataSource.DataCallback() {
            @Override
            public void onSuccess(Object obj) {
            }

            @Override
            public void onFailure(IOException e) {
            }
        });
    }

    public void uploadAudio(String url, MediaMindStoryListBean.ContentBean selectedContent) {
        // The outcome is posted as an upload success or failure type.
        MediaMindDataSourceImpl.getInstance().postAudioFile(url, selectedContent, new MediaMindDataSource.DataCallback() {
            @Override
            public void onSuccess(Object obj) {
                EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                if (eventBus != null) {
                    eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_UPLOAD_AUDIO_FILE_SUCCESS);
                }
            }

            @Override
            public void onFailure(IOException e) {
                EventBus eventBus = EventBusHolder.getInstance().getEventBus();
                if (eventBus != null) {
                    eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_UPLOAD_AUDIO_FILE_FAIL);
                }
            }
        });
    }
}
