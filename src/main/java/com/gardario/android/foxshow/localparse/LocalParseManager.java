/*
 * Routes native file-parse callbacks to one of two decoder slots, telling callers apart by the
 * calling thread's id. onMediaInfo binds the slot opposite currentIndex to the calling thread and
 * configures and starts its video and audio decoders. onVideoData and onAudioData then queue
 * packets into that slot's decoders, and onStop or onError drain and stop it. LocalParseUtil keeps
 * the registered thread ids, switchDecoderIndex flips which slot counts as current, and the
 * per-second packet counters are shared by both slots.
 */
package com.gardario.android.foxshow.localparse;

import android.content.Context;
import android.os.Process;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.GlobalFlags;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.model.ParseFileInfoBean;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.tvutalkshow.R;

import java.util.ArrayList;
import java.util.List;

public class LocalParseManager implements ParseCallback {
    private Context context;
    private int maxDecoders = 2;
    private List<DecoderStruct> decoders = new ArrayList<>(maxDecoders);
    /**
     * Starts at 1, so the first onMediaInfo binds slot 0.
     */
    private int currentIndex = 1;
    private long lastAudioCountTime = 0;
    private long lastVideoCountTime = 0;
    /**
     * Counted across both slots; each second's count is written to whichever slot's packet closes
     * that second.
     */
    private int audioFrameCount = 0, videoFrameCount = 0;
    private static LocalParseManager INSTANCE = new LocalParseManager();
    private Gson gson;


    private LocalParseManager() {
        gson = new Gson();
        for (int i = 0; i < maxDecoders; i++) {
            decoders.add(new DecoderStruct());
        }
    }

    public static LocalParseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Linear search over both slots; it returns null when no slot is bound to tid, which makes the
     * data callbacks drop their packets.
     */
    public DecoderStruct findStructByTid(int tid) {
        int size = decoders.size();
        for (int i = 0; i < size; i++) {
            DecoderStruct decoder = decoders.get(i);
            if (decoder != null && decoder.threadId == tid) {
                return decoder;
            }
        }
        return null;
    }

    @Override
    public void onStop() {
        int tid = Process.myTid();
        DecoderStruct struct = findStructByTid(tid);
        delayStopParse(struct);
    }

    @Override
    public void onMediaInfo(int duration, int width, int height, double fps, String videoCodecCompat, String audioCodecCompat, int sampleRate, int channelCount, byte[] configBuffer, int rotation) {
        int tid = Process.myTid();
        // Registration fails when two ids are already held; the slot is still bound and decoding
        // goes ahead.
        boolean added = LocalParseUtil.getInstance().addThreadId(tid);
        if (!added) {
            Logger.error("TVUDecoderReceived", "setMediaInfo: add thread to queue failed");
        }
        // With currentIndex 1 this picks slot 0, and with 0 it picks slot 1.
        int struct_id = 1 - this.currentIndex;
        DecoderStruct decoderStruct = this.decoders.get(struct_id);
        decoderStruct.threadId = tid;
        decoderStruct.rotation = rotation;

        VideoDecoder videoDecoder = decoderStruct.videoDecoder;
        AudioDecoder audioDecoder = decoderStruct.audioDecoder;
        // Hours, minutes and seconds without padding: 3725 seconds gives "1:2:5".
        decoderStruct.fileDuration = String.format("%s:%s:%s", duration / 3600, duration % 3600 / 60, duration % 60);
        // Rounds to the nearest integer: 29.97 gives 30, and 24.5 gives 25.
        int rounding = (int) (fps + 0.5);
        Logger.debug("TVUDecoderReceived", "decoderStruct: " + decoderStruct.toString());
        // If either decoder is idle, both are configured and started. If both still run, their
        // codecs are released and reconfigured while their threads keep going, and the timing
        // anchors are cleared so audio waits for a new first video frame.
        if (!videoDecoder.running || !audioDecoder.running) {
            videoDecoder.onVideoInfo(width, height, fps, videoCodecCompat);
            audioDecoder.onAudioInfo(audioCodecCompat, sampleRate, channelCount, configBuffer);
            videoDecoder.start();
            audioDecoder.startDecoding();
        } else {
            Logger.error("TVUDecoderReceived", "Former codec has not stopped! Group index = " + currentIndex);
            videoDecoder.releaseCodec();
            videoDecoder.onVideoInfo(width, height, fps, videoCodecCompat);
            audioDecoder.releaseCodec();
            audioDecoder.onAudioInfo(audioCodecCompat, sampleRate, channelCount, configBuffer);
            decoderStruct.firstVideoTime = 0;
            decoderStruct.firstAudioTime = 0;
        }
        if (EventBusHolder.getInstance().getEventBus() != null) {
            String view = "25";
            // Rates that round to 28 or more report "30"; anything lower reports "25".
            if (rounding >= 28) {
                view = "30";
            }
            LocalParseEventMsg.LOCAL_PARSE_EVENT_FPS_CHANGED.setMsg(view);
            EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_FPS_CHANGED);
        }
        // Set last, so audio reaches the recorder only after the slot is fully set up.
        decoderStruct.sendDecodedData = true;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A null slot, meaning the thread was never bound, is only logged.
     */
    public void delayStopParse(DecoderStruct struct) {
        if (struct == null) {
            Logger.error("TVUDecoderReceived", "stopParseFile: struct == null!");
            return;
        }
        Logger.error("TVUDecoderReceived", "delayStopParse: stop parse file.");
        doStopParse(struct);
    }

    /**
     * Runs on the calling thread and blocks it until both packet queues are empty or
     * stopImmediately is set, checking every 10 ms; if either queue was never created there is no
     * wait. It then unregisters the thread, notifies listeners, stops both decoders and clears the
     * slot.
     */
    private void doStopParse(DecoderStruct struct) {
        VideoDecoder videoDecoder = struct.videoDecoder;
        AudioDecoder audioDecoder = struct.audioDecoder;
        while (videoDecoder.packetQueue != null && audioDecoder.packetQueue != null && !(videoDecoder.packetQueue.isEmpty() && audioDecoder.packetQueue.isEmpty()) && !struct.stopImmediately) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        int myTid = Process.myTid();
        int currentThreadId = LocalParseUtil.getInstance().getCurrentThreadId();
        // Only the head of the id queue can be removed, so a thread that is not current stays
        // registered.
        if (myTid == currentThreadId) {
            LocalParseUtil.getInstance().removeThreadId(myTid);
            currentThreadId = LocalParseUtil.getInstance().getCurrentThreadId();
        }
        Logger.error("TVUDecoderReceived", "doStopParse: currentThreadId = " + currentThreadId + ", calling tid = " + myTid);
        struct.sendDecodedData = false;
        // Cleared so the next parse in this slot waits for its queues again.
        struct.stopImmediately = false;
        // Falls back to the camera source once no parse threads remain, unless an external source
        // has been requested.
        if (!GlobalFlags.NestedFlags.externalSourceRequested && !LocalParseUtil.getInstance().hasThreads()) {
            TvuUtils.useCameraSource = true;
        }
        if (EventBusHolder.getInstance().getEventBus() != null) {
            EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_STOP);
        }
        // Stopping after the drain lets queued packets play out before stopDecoding clears the
        // queue and joins the thread.
        videoDecoder.stop();
        audioDecoder.stopDecoding();
        // Unbinds the slot so findStructByTid no longer routes this thread's packets to it.
        struct.threadId = 0;
        struct.firstVideoTime = 0;
        struct.firstAudioTime = 0;
    }

    /**
     * Applies to both slots, so it can be set before any parse starts.
     */
    public void setFrameCallback(FrameCallback frameCallback) {
        for (DecoderStruct decoder : decoders) {
            if (decoder != null && decoder.videoDecoder != null) {
                decoder.videoDecoder.setFrameCallback(frameCallback);
            }
        }
    }

    /**
     * Every slot's audio decoder gets the same recorder.
     */
    public void setRecorder(AudioRecorder2 recorder) {
        for (DecoderStruct decoder : decoders) {
            if (decoder != null && decoder.audioDecoder != null) {
                decoder.audioDecoder.setRecorder(recorder);
            }
        }
    }

    @Override
    public void onAudioData(byte[] packet, int index, int timestamp) {
        int tid = Process.myTid();
        DecoderStruct struct = findStructByTid(tid);
        if (struct == null) {
            return;
        }
        // Runs on the parse thread. Once at least 1000 ms have passed since the last reset, the
        // count so far, this packet included, becomes parseAudioSpeed. Because lastAudioCountTime
        // starts at 0, the first packet triggers a reset at once and records 1.
        audioFrameCount++;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastAudioCountTime >= 1000) {
            lastAudioCountTime = currentTimeMillis;
            struct.parseAudioSpeed = audioFrameCount;
            audioFrameCount = 0;
        }
        struct.audioDecoder.queuePacket(packet, timestamp);
    }

    @Override
    public void onVideoData(byte[] packet, int index, int timestamp, boolean isFrameFlag) {
        int tid = Process.myTid();
        DecoderStruct struct = findStructByTid(tid);
        if (struct == null) {
            return;
        }
        // The same per-second count as for audio, stored in parseVideoSpeed.
        videoFrameCount++;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastVideoCountTime >= 1000) {
            lastVideoCountTime = currentTimeMillis;
            struct.parseVideoSpeed = videoFrameCount;
            videoFrameCount = 0;
        }
        struct.videoDecoder.queueFrame(packet, timestamp, isFrameFlag);
    }

    /**
     * Flips between 0 and 1, so the next onMediaInfo binds the other slot.
     */
    public void switchDecoderIndex() {
        currentIndex = 1 - currentIndex;
    }

    public DecoderStruct getCurrentStruct() {
        return decoders.get(currentIndex);
    }

    /**
     * Only raises stopImmediately: it ends any wait in doStopParse but does not stop decoders
     * itself.
     */
    public void stopAll() {
        for (DecoderStruct struct : decoders) {
            if (struct != null) {
                struct.stopImmediately = true;
            }
        }
    }

    /**
     * Parses the JSON error report. Code 0 is ignored, and any other code posts a message and
     * stops the caller's slot; a JSON syntax error or a null parse result is only logged.
     */
    @Override
    public void onError(String errorInfo) {
        try {
            ParseFileInfoBean parseFileInfoBean = gson.fromJson(errorInfo, ParseFileInfoBean.class);
            if (parseFileInfoBean == null) {
                Logger.error("TVUDecoderReceived", "onError: receive wrong msg!");
                return;
            }
            if (parseFileInfoBean.getCode() == 0) {
                return;
            }
            int code = parseFileInfoBean.getCode();
            Logger.error("TVUDecoderReceived", "onError: " + errorInfo);
            String errorInfo1 = parseFileInfoBean.getErrorInfo();
            // Codes -11 to -1 are replaced by localized text: -10 to -7 insert the native detail
            // into it, and -6 to -1 share one message. Other codes keep the native text.
            switch (code) {
                case -11:
                    errorInfo1 = context.getString(R.string.local_file_parse_str_duration_nonsupport);
                    break;
                case -10:
                    errorInfo1 = String.format(context.getString(R.string.local_file_parse_str_audio_codec_nonsupport), errorInfo1);
                    break;
                case -9:
                    errorInfo1 = String.format(context.getString(R.string.local_file_parse_str_resolution_nonsupport), errorInfo1);
                    break;
                case -8:
                    errorInfo1 = String.format(context.getString(R.string.local_file_parse_str_fps_nonsupport), errorInfo1);
                    break;
                case -7:
                    errorInfo1 = String.format(context.getString(R.string.local_file_parse_str_video_codec_nonsupport), errorInfo1);
                    break;
                case -6:
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                    errorInfo1 = context.getString(R.string.local_file_parse_str_nonsupport_type);
                    break;
            }
            LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG.setMsg(errorInfo1);
            if (EventBusHolder.getInstance().getEventBus() != null) {
                EventBusHolder.getInstance().getEventBus().post(LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG);
            }
            // onStop looks up the slot by the calling thread, so this stops the parse only when
            // onError is called on that parse thread.
            onStop();
        } catch (JsonSyntaxException e) {
            Logger.error("TVUDecoderReceived", "onError: " + e.getMessage());
        }
    }
}
