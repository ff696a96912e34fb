/*
 * Runs a return video and audio feedback session. startReceiver first asks a local service to
 * start, and one second later StartRequestTask and StartResponseCallback call back into
 * sendStartRequest, which asks the remote live address. When that succeeds, it starts the two
 * playback threads and a no-data watchdog. Frames then arrive through the VideoListener callbacks
 * onRecordFrame and onFrame, which update per-second rate and lateness counters, rebase stream
 * timestamps onto the local clock and offer frames to two bounded queues. Each thread hands a
 * queued frame to its decoder once the frame's rebased time is more than 500 ms in the past.
 * stopReceiver tears this down and then runs the matching two-step stop through StopRequestTask.
 */
package com.gardario.android.foxshow.rvf;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.feedback.VideoListener;
import com.gardario.android.foxshow.model.ResultBean;
import com.gardario.android.foxshow.util.HttpUtil;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.RawFrame;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public class RvfVideoHelper implements VideoListener {

    /**
     * Set by startReceiver; sendStartRequest and sendStopRequest call equalsIgnoreCase on it, so
     * startReceiver must run before either of them.
     */
    private String sourceType;
    private String receiverId = "";
    private VideoDecoder decoder = null;                    // 视频解码器
    private VideoFeedbackThread videoFeedbackThread = null; // 视频播放线程
    private volatile boolean running = false;               // 是否正在播放
    private volatile boolean paused = false;                // 是否暂停解码
    /**
     * Together with baseStamp, maps stream time to local time as baseClock + (stamp - baseStamp);
     * for example, anchoring stamp 5000 at local 100000 maps stamp 5040 to 100040. A value of -1.0
     * means not yet anchored, and the next frame of either kind sets the anchor.
     */
    private double baseClock = -1.0;                          // 本地起始时间戳(ms)
    private double baseStamp = -1.0;                          // 流的起始时间戳(ms)

    /**
     * Both queues hold at most 60 frames; offer returns false and the new frame is dropped when a
     * queue is full, so the listener callbacks never block.
     */
    private BlockingQueue<RawFrame> videoQueue = new LinkedBlockingQueue<>(60);

    private BlockingQueue<RawFrame> audioQueue = new LinkedBlockingQueue<>(60);

    /**
     * Statistics are static, so they are shared by every instance and are overwritten once per
     * one-second window; stopThreads zeroes only the video and decode values.
     */
    public static long videoFps;
    public static long videoStampFps;
    public static long videoLateFrames;
    public static long decodedFps;

    public static long audioFps;
    public static long audioStampFps;
    public static long audioLateFrames;
    public static long decodeLateFrames;

    private VideoDecoderView renderer;
    private int videoWidth = 320;
    private int videoHeight = 180;

    /**
     * Holds the one-shot check scheduled five seconds after a successful start.
     */
    private Timer streamTimer = null;

    private int videoFrameCount = 0;
    private int videoJitterCount = 0;
    private int videoStampCount = 0;
    private long videoWindowStart = 0;
    /**
     * Stays 0 until the first video frame arrives; both watchdogs and onRecordFrame's first-frame
     * setup test it against 0.
     */
    private long lastVideoRecvTime = 0;
    private long lastCheckedRecvTime = 0;
    /**
     * Lateness threshold in stream-time units, starting at 33 and recomputed at the end of each
     * stamp window as 1.5 times the mean frame spacing.
     */
    private float frameIntervalMs = 33;
    private double firstVideoStamp = 0;
    private double lastVideoStamp = 0;

    private int audioFrameCount = 0;
    private int audioJitterCount = 0;
    private int audioStampCount = 0;
    private long audioWindowStart = 0;
    private float audioIntervalMs = 20;
    private double windowStartAudio = 0;
    private double lastStampAudio = 0;

    /**
     * Periodic stall watchdog, created on the first video frame only while TvuUtils.rvfStarted is
     * true.
     */
    private Timer checkTimer;
    private TimerTask checkTask = null;

    private AudioFeedbackThread audioFeedbackThread = null; // 音频播放线程
    private AudioDecoder audioPlayer;

    public RvfVideoHelper() {
        // The decoder starts at 320x180, but it has no codec until its initCodec runs.
        decoder = new VideoDecoder(videoWidth, videoHeight, 19);
        audioPlayer = new AudioDecoder();
    }

    /**
     * Posts the bare type; nothing is posted when the holder has no bus.
     */
    void postEvent(RvfMessageType type) {
        EventBus eventBus = EventBusHolder.getInstance().getEventBus();
        if (eventBus != null){
            eventBus.post(type);
        }
    }

    /**
     * Wraps the type and text in an RvfMessage, so subscribers for this form differ from those for
     * the bare-type form.
     */
    void postEvent(RvfMessageType type, String msg) {
        final EventBus eventBus = EventBusHolder.getInstance().getEventBus();
        if (eventBus != null) {
            RvfMessage rvfMessage = new RvfMessage();
            rvfMessage.setType(type);
            rvfMessage.setMessage(msg);
            eventBus.post(rvfMessage);
        }
    }

    /**
     * Second start step, run by StartResponseCallback after the local service answered "0". The
     * path is built from the live address and from both peer ids with their first two characters
     * cut off; a sourceType other than receiver or sdi leaves the URL empty.
     */
    void sendStartRequest(String rName){
        String address = TVUEngine.getInstance().getLiveAddressByRName(rName);
        String rpeerId = TVUEngine.getInstance().native_get_R_peerID(rName);
        String url = "";
        if(sourceType.equalsIgnoreCase("receiver")){
            url = "http://" + address + "/V5/VideoFeedback/Start/Receiver/" + rpeerId.substring(2)
                    + "/" + rpeerId.substring(2) + "/" + TVUEngine.getInstance().native_get_peerID().substring(2);
        } else if(sourceType.equalsIgnoreCase("sdi")){
            url = "http://" + address + "/V5/VideoFeedback/Start/SDI/" + 1
                    + "/" + rpeerId.substring(2) + "/" + TVUEngine.getInstance().native_get_peerID().substring(2);
        }
        postEvent(RvfMessageType.RVF_MSG_HTTP_REQUEST_DEBUG_INFO,"rvcStart url = " + url);
        // The request is asynchronous, so both callbacks run on OkHttp's thread rather than the
        // caller's.
        HttpUtil.enqueueGet(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postEvent(RvfMessageType.RVF_MSG_START_FAIL);
                postEvent(RvfMessageType.RVF_MSG_HTTP_REQUEST_DEBUG_INFO,"rvcStart onFailure = " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                ResponseBody body = response.body();
                // Success needs HTTP 200, a body, JSON that parses to a ResultBean with a non-null
                // error code, and that code equal to "0x0"; every other outcome posts START_FAIL
                // with the status, the code or a reason.
                if (code == 200) {
                    if (body == null){
                        postEvent(RvfMessageType.RVF_MSG_START_FAIL);
                        return;
                    }
                    String data = body.string();
                    ResultBean resultBean = new Gson().fromJson(data, ResultBean.class) ;
                    postEvent(RvfMessageType.RVF_MSG_HTTP_REQUEST_DEBUG_INFO,"rvcStart onResponse = " + data);
                    if (resultBean == null || resultBean.getErrorCode() == null){
                        postEvent(RvfMessageType.RVF_MSG_START_FAIL,"resultBean is Null");
                        return;
                    }
                    if (resultBean.getErrorCode().equals("0x0")) {
                        postEvent(RvfMessageType.RVF_MSG_START_SUCCESS);

                        // The flag must be true before the first video frame arrives, because
                        // onRecordFrame creates the periodic watchdog only while it is set.
                        TvuUtils.rvfStarted = true;
                        TVUEngine.getInstance().onRVFStart();
                        startThreads();
                        // createNoDataTask must run before schedule, which reads checkTask; five
                        // seconds later the task stops the receiver if no video frame has arrived
                        // yet.
                        streamTimer = new Timer();
                        createNoDataTask();
                        streamTimer.schedule(checkTask, 5 * 1000);
                    } else {
                        postEvent(RvfMessageType.RVF_MSG_START_FAIL, resultBean.getErrorCode());
                    }
                } else {
                    postEvent(RvfMessageType.RVF_MSG_START_FAIL, String.valueOf(code));
                }
            }
        });
    }

    /**
     * Mirrors sendStartRequest on the Stop path; only an error code of "0x0" clears rvfStarted,
     * and no success event is posted.
     */
    final void sendStopRequest(String rName){
        String address = TVUEngine.getInstance().getLiveAddressByRName(rName);
        String rpeerId = TVUEngine.getInstance().native_get_R_peerID(rName);
        String url = "";
        if(sourceType.equalsIgnoreCase("receiver")){
            url = "http://" + address + "/V5/VideoFeedback/Stop/Receiver/" + rpeerId.substring(2) +
                    "/" + rpeerId.substring(2) + "/" + TVUEngine.getInstance().native_get_peerID().substring(2);
        }else if(sourceType.equalsIgnoreCase("sdi")){
            url = "http://" + address + "/V5/VideoFeedback/Stop/SDI/" + 1 +
                    "/" + rpeerId.substring(2) + "/" + TVUEngine.getInstance().native_get_peerID().substring(2);
        }
        postEvent(RvfMessageType.RVF_MSG_HTTP_REQUEST_DEBUG_INFO,"rvcStop url = " + url);
        HttpUtil.enqueueGet(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postEvent(RvfMessageType.RVF_MSG_STOP_FAIL);
                postEvent(RvfMessageType.RVF_MSG_HTTP_REQUEST_DEBUG_INFO,"rvcStop onFailure = " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                ResponseBody body = response.body();
                if (code == 200) {
                    if (body == null){
                        postEvent(RvfMessageType.RVF_MSG_STOP_FAIL);
                        return;
                    }
                    String data = body.string();
                    ResultBean resultBean = new Gson().fromJson(data, ResultBean.class) ;
                    postEvent(RvfMessageType.RVF_MSG_HTTP_REQUEST_DEBUG_INFO,"rvcStop onResponse = " + data);
                    if (resultBean == null || resultBean.getErrorCode() == null){
                        postEvent(RvfMessageType.RVF_MSG_STOP_FAIL,"resultBean is Null");
                        return;
                    }
                    if (resultBean.getErrorCode().equals("0x0")) {
                        TvuUtils.rvfStarted = false;
                    } else {
                        postEvent(RvfMessageType.RVF_MSG_STOP_FAIL, resultBean.getErrorCode());
                    }
                } else {
                    postEvent(RvfMessageType.RVF_MSG_STOP_FAIL, String.valueOf(code));
                }
            }
        });
    }

    /**
     * Builds a fresh TimerTask on each start because a TimerTask instance can be scheduled only
     * once.
     */
    private void createNoDataTask(){

        checkTask = new TimerTask() {
            @Override
            public void run() {
                // lastVideoRecvTime is still 0 only if onRecordFrame never ran since the last
                // reset.
                if (lastVideoRecvTime == 0){
                    Logger.error("RvfVideoHelper", "run: don't receive stream info ");
                    postEvent(RvfMessageType.RVF_MSG_NOT_RECEIVE_DATA);
                    stopReceiver(sourceType, receiverId);
                }
            }
        };
    }

    public RawFrame createFrame(byte[] data, long timestamp) {
        RawFrame frame = new RawFrame();
        frame.inputBuff = data;
        frame.timestamp = timestamp;
        return frame;
    }

    /**
     * running is set before the threads start so their loops do not exit at once; resetting
     * baseClock makes the next frame set a new anchor.
     */
    public void startThreads() {
        running = true;
        videoFeedbackThread = new VideoFeedbackThread("Return-video-feedback-Thread");
        videoFeedbackThread.start();
        audioFeedbackThread = new AudioFeedbackThread("Return-audio-feedback-Thread");
        audioFeedbackThread.start();
        baseClock = -1.0;
    }

    @Override
    public void onSizeChanged(int w, int h) {

        // Only the audio decoder receives these values; the video decoder keeps the size it was
        // built with.
        audioPlayer.setAudioParams(w ,h);
    }


    public void setRenderer(VideoDecoderView renderer) {
        this.renderer = renderer;
        // Shares this helper's decoder with the view.
        this.renderer.setmDecorder(decoder);
    }

    /**
     * Stores the type and id for the later steps, then builds the local start request; an unknown
     * type leaves the URL empty.
     */
    public void startReceiver(String type, String rpeerId){

        receiverId = rpeerId;
        sourceType = type;
        String rPeerId = TVUEngine.getInstance().native_get_R_peerID(rpeerId);
        String url = "";
        if(type.equalsIgnoreCase("receiver")){
            url = "http://127.0.0.1:5003/VFBSTART?RPID=" + rPeerId + "&TYPE=1&INDEX=1";
        }else if(type.equalsIgnoreCase("sdi")){
            url = "http://127.0.0.1:5003/VFBSTART?RPID=" + rPeerId + "&TYPE=2&INDEX=1";
        }

        // The local request is sent one second later on a new Timer thread, and its reply is
        // handled by StartResponseCallback.
        Timer timer = new Timer();
        TimerTask task = new StartRequestTask(this, url, rpeerId);
        timer.schedule(task, 1000);

    }

    /**
     * Only the video thread checks this flag; audio keeps playing while paused.
     */
    public void setPaused(boolean paused){
        this.paused = paused;
    }


    /**
     * Audio statistics are kept in two windows: arrivals per second of wall clock, and frames per
     * 1000 units of stream time.
     */
    @Override
    public void onFrame(byte[] data, double timestamp, double pts) {
        long currentTime = System.currentTimeMillis();
        // When a window rolls over, its count is published, and the frame that closed it is not
        // counted.
        if (currentTime - audioWindowStart < 1000) {
            audioFrameCount++;
        } else {
            audioFps = audioFrameCount;
            audioFrameCount = 0;
            audioWindowStart = currentTime;
        }
        if(timestamp - windowStartAudio < 1000){
            audioStampCount++;
            // A gap wider than the threshold counts as whole missed intervals; for example, with a
            // threshold of 20 a gap of 65 adds (int)(65/20) = 3.
            if(timestamp - lastStampAudio > audioIntervalMs) {
                audioJitterCount += (int)((timestamp - lastStampAudio) / audioIntervalMs);
            }
        }else{
            audioStampFps = audioStampCount;
            audioStampCount = 0;
            windowStartAudio = timestamp;
            audioLateFrames = audioJitterCount;
            audioJitterCount = 0;
            if(audioStampFps != 0){
                // Long division happens before the factor, so 50 stamps per window gives 1000/50 =
                // 20, times 1.5, which is 30.
                audioIntervalMs = (float)(1000 / audioStampFps * 1.5);
            }
        }
        lastStampAudio = timestamp;

        if (baseClock == -1.0) {
            baseClock = currentTime;
            baseStamp = timestamp;
        }
        if (baseClock == -1.0) {
            baseClock = currentTime;
            baseStamp = timestamp;
        }
        // Audio is dropped, not queued, until the audio decoder is configured, the video decoder
        // has produced its first frame and audio is enabled; statistics above are still updated.
        if (!audioPlayer.isConfigured() || !this.decoder.hasFirstFrame() || !RecorderActivity.rvfAudioEnabled)
            return;
        timestamp -= baseStamp;
        // The result is a local wall-clock millisecond time, which the audio thread compares with
        // System.currentTimeMillis.
        RawFrame rf = createFrame(data, (long) (baseClock + timestamp));
        audioQueue.offer(rf);
    }


    /**
     * Clearing running makes both loops exit, and the joins wait for them. The video codec is
     * released only after its thread has ended, so no decodeFrame overlaps the release. Resetting
     * lastVideoRecvTime lets the next first frame create a new watchdog.
     */
    public void stopThreads() {
        running = false;
        videoFps = 0;
        videoStampFps = 0;
        videoLateFrames = 0;
        decodedFps = 0;
        lastVideoRecvTime = 0;
        lastCheckedRecvTime = 0;
        baseClock = -1.0;

        if (videoFeedbackThread != null) {
            try {
                videoFeedbackThread.join();
                videoFeedbackThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.decoder.releaseCodec();
        // Cancelling the timers stops both the five-second check and the periodic check.
        if(checkTimer != null){
            checkTimer.cancel();
            checkTimer = null;
        }
        if(streamTimer != null){
            streamTimer.cancel();
            streamTimer = null;
        }
        if (audioFeedbackThread != null) {
            try {
                audioFeedbackThread.join();
                audioFeedbackThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.audioPlayer.releaseCodec();
    }

    /**
     * Stops locally first: it posts STOP_ACTION, clears the started flag and joins the threads.
     * One second later it sends the local stop request, and on a "0" reply StopResponseCallback
     * calls sendStopRequest.
     */
    public void stopReceiver(String type, String rpeerId){
        String rPeerId = TVUEngine.getInstance().native_get_R_peerID(rpeerId);
        String url = "";
        if(type.equalsIgnoreCase("receiver")){
            url = "http://127.0.0.1:5003/VFBSTOP?RPID=" + rPeerId + "&TYPE=1&INDEX=1";
        }else if(type.equalsIgnoreCase("sdi")){
            url = "http://127.0.0.1:5003/VFBSTOP?RPID=" + rPeerId + "&TYPE=2&INDEX=1";
        }
        postEvent(RvfMessageType.RVF_MSG_STOP_ACTION);
        TvuUtils.rvfStarted = false;
        stopThreads();

        Timer timer = new Timer();
        TimerTask task = new StopRequestTask(this, url, rpeerId);
        timer.schedule(task, 1000);

    }

    /**
     * Runs on each incoming video frame; the first frame after a reset also seeds the stamp window
     * and starts the periodic watchdog.
     */
    @Override
    public void onRecordFrame(byte[] data, double timestamp, double pts) {
        if(lastVideoRecvTime == 0){
            lastVideoRecvTime = System.currentTimeMillis();
            videoWindowStart = lastVideoRecvTime;
            if(TvuUtils.rvfStarted){
                checkTimer = new Timer("rvf-CheckStreamTask");
                // The watchdog first runs after 1 s and then every 4 s. Each run compares the
                // latest receive time with the one it saw on the previous run, and an unchanged
                // value means no frame arrived in between, so the receiver is stopped. The first
                // run only records the time, because lastCheckedRecvTime is 0.
                checkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(lastVideoRecvTime == lastCheckedRecvTime){
                            postEvent(RvfMessageType.RVF_MSG_NOT_RECEIVE_DATA);
                            stopReceiver(sourceType, receiverId);
                        }else{
                            lastCheckedRecvTime = lastVideoRecvTime;
                        }
                    }
                }, 1000, 4000);
            }
            firstVideoStamp = timestamp;
            lastVideoStamp = timestamp;
        }
        lastVideoRecvTime = System.currentTimeMillis();
        if(lastVideoRecvTime - videoWindowStart < 1000){
            videoFrameCount++;
        }else{
            videoFps = videoFrameCount;
            videoFrameCount = 0;
            videoWindowStart = lastVideoRecvTime;
        }
        if(timestamp - firstVideoStamp < 1000){
            videoStampCount++;
            // For example, 30 stamps in the last window gives 1000/30 = 33, times 1.5, which is
            // 49.5; a gap of 100 then adds (int)(100/49.5) = 2 late frames.
            if(timestamp - lastVideoStamp > frameIntervalMs){
                videoJitterCount += (int)((timestamp - lastVideoStamp) / frameIntervalMs);
            }
        }else{
            videoStampFps = videoStampCount;
            videoStampCount = 0;
            firstVideoStamp = timestamp;
            videoLateFrames = videoJitterCount;
            videoJitterCount = 0;
            if(videoStampFps != 0){
                frameIntervalMs = (float) (1000/videoStampFps * 1.5);
            }
        }
        lastVideoStamp = timestamp;

        if (baseClock == -1.0) {
            baseClock = lastVideoRecvTime;
            baseStamp = timestamp;
        }
        // Video frames are discarded until the audio decoder is configured, so audio setup gates
        // video playback too.
        if (!audioPlayer.isConfigured())
            return;
        timestamp -= baseStamp;
        RawFrame rf = createFrame(data, (long)(baseClock + timestamp));
        videoQueue.offer(rf);
    }


    /**
     * Waits in 5 ms steps until audio is configured and video has decoded its first frame. It then
     * peeks at the head frame and polls it only once its local time plus 500 ms has passed, so an
     * early frame stays queued. Exceptions are printed and the loop goes on until running is
     * false.
     */
    class AudioFeedbackThread extends Thread{

        public AudioFeedbackThread(@NonNull String name) {
            super(name);
        }

        @Override
        public void run() {
            super.run();
            Logger.error("RvfVideoHelper", "run: " + Thread.currentThread().toString());
            while (running) {
                if(!audioPlayer.isConfigured() || !decoder.hasFirstFrame()) {
                    try {
                        Thread.sleep(5);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    continue;
                }
                try {
                    RawFrame frame = audioQueue.peek();

                    if(frame != null && frame.timestamp + 500 < System.currentTimeMillis()) {
                        RawFrame rawFrame = audioQueue.poll();
                        if(rawFrame != null){
                            audioPlayer.decode(rawFrame);
                        }
                    }else{
                        Thread.sleep(10);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same 500 ms hold-back as the audio thread, plus a pause check that leaves frames queued; the
     * oldest frame is taken off only after peek shows it is due.
     */
    class VideoFeedbackThread extends Thread{

        public VideoFeedbackThread(@NonNull String name) {
            super(name);
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                try {
                    if(paused){
                        Thread.sleep(10);
                        continue;
                    }
                    RawFrame frame = videoQueue.peek();
                    if(frame != null && frame.timestamp + 500 < System.currentTimeMillis()) {
                        RawFrame rawFrame = videoQueue.poll();
                        if(rawFrame != null){
                            decoder.decodeFrame(rawFrame);
                        }
                    } else{
                        Thread.sleep(10);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
