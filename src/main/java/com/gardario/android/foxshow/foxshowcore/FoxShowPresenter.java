/*
 * Runs a call-in flow. startCall fetches the topics, joins one as a participant and starts a
 * looping ringtone. Each queryStatus call then reads the participant's server status and moves the
 * UI through the queue states. resetView leaves the topic on the server and stops the ringtone. A
 * response counts as success only when its error field equals successCode. The currentTopic and
 * participant that startCall stores key every later request, and isCalling gates status updates.
 * dialCall and hangUp go straight to the VoiceCallManager and leave that state alone.
 */
package com.gardario.android.foxshow.foxshowcore;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.model.FoxShowBaseBean;
import com.gardario.android.foxshow.model.FoxShowParticipantDataBean;
import com.gardario.android.foxshow.model.FoxShowSendDataBean;
import com.gardario.android.foxshow.model.FoxShowTopicDataBean;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;
import com.gardario.android.tvutalkshow.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.LinkedList;
import java.util.List;

public class FoxShowPresenter extends BasePresenter<FoxShowView>
        implements FoxShowPresenterContract, MediaPlayer.OnPreparedListener {

    private VoiceCallManager voiceCallManager;
    private FoxShowDataSource model;
    /**
     * Topic joined by the last startCall; it is kept across calls and reused while the server's
     * topic list still contains it.
     */
    private FoxShowTopicDataBean currentTopic;
    /**
     * Participant record returned by the join request; its ID, together with currentTopic's ID,
     * addresses status queries and the delete.
     */
    private FoxShowParticipantDataBean participant;
    /**
     * Created lazily in playRingtone, then released and nulled in stopRingtone, so each ring
     * starts with a new player.
     */
    private MediaPlayer ringtonePlayer;
    private String deviceId;
    /**
     * Value of a response's error field that means success; every response handler compares
     * against it.
     */
    private String successCode = "0";
    private boolean isCalling = false;
    /**
     * Set while a status query is in flight, so overlapping queryStatus calls are dropped;
     * doFinally clears it on any termination, including disposal.
     */
    private boolean queryUseLock = false;
    /**
     * Last known server status; playRingtone plays only while it is "InQueue".
     */
    private String status = "";

    public FoxShowPresenter(VoiceCallManager voiceCallManager) {
        this.voiceCallManager = voiceCallManager;
        model = new FoxShowModel();
        // Drops the first two characters of the engine's peer ID and sends the rest as this
        // device's ID in the join request; a peer ID shorter than two characters throws
        // StringIndexOutOfBoundsException.
        deviceId = TVUEngine.getInstance().native_get_peerID().substring(2);
    }

    /**
     * Maps a server status to UI text. Once isCalling is false it does nothing, so a late response
     * cannot revive the call screen. An unrecognised status is stored but changes nothing on
     * screen.
     */
    private void updateStatus(String responseStatus) {
        if (!isCalling) return;
        this.status = responseStatus;
        boolean doFinish = false;
        switch (status) {
            case "InQueue":
                view.setStatusText(R.string.str_fox_show_waiting);
                break;
            case "Working":
                view.setStatusText(R.string.str_fox_show_connected);
                stopRingtone();
                break;
            case "Done":
                // Shows the live text only when TvuUtils.liveState equals 1, and the queueing text
                // otherwise.
                if (TvuUtils.liveState == 1) {
                    view.setStatusText(R.string.str_fox_show_live);
                } else {
                    view.setStatusText(R.string.str_fox_show_queueing);
                }
                stopRingtone();
                break;
            case "Withdrawal":
            case "Eliminated":
                doFinish = true;
                break;
        }
        // Withdrawal or elimination ends the call: isCalling is cleared, then resetView removes
        // the participant on the server, and only then is the view told to reset.
        if (doFinish) {
            isCalling = false;
            resetView();
            view.setStatusText(R.string.str_fox_show_call_action);
            view.resetView();
        }
    }

    /**
     * Chains two requests. The topics are fetched on a new thread, the join is issued from an io
     * thread inside flatMap, and the result is handled on the main thread. An error code on the
     * topic response becomes an ApiException, and an empty topic list makes get(0) throw; both
     * reach onError. An error code on the join response goes to onNext's failure branch. Every
     * failure resets both the presenter and the view.
     */
    public void startCall(String name, String message) {
        FoxShowSendDataBean foxshowReqBody = new FoxShowSendDataBean();
        foxshowReqBody.setDeviceID(deviceId);
        foxshowReqBody.setMessage(message);
        foxshowReqBody.setName(name);
        model.getTopicList()
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .flatMap(new Function<FoxShowBaseBean<List<FoxShowTopicDataBean>>, ObservableSource<FoxShowBaseBean<FoxShowParticipantDataBean>>>() {
                    @Override
                    public ObservableSource<FoxShowBaseBean<FoxShowParticipantDataBean>> apply(FoxShowBaseBean<List<FoxShowTopicDataBean>> response) throws Exception {
                        if (successCode.equals(response.getError())) {
                            List<FoxShowTopicDataBean> topicList = response.getData();
                            // Keeps the previous topic if the new list still contains it.
                            // Otherwise it falls back to the first topic, for example after a
                            // successful delete in resetView has nulled currentTopic.
                            if (currentTopic == null || !topicList.contains(currentTopic)) {
                                currentTopic = topicList.get(0);
                            }
                            return model.callFoxShow(currentTopic.getID(), foxshowReqBody);
                        } else {
                            return Observable.error(new ApiException(response.getError()));
                        }
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PresenterObserver<FoxShowBaseBean<FoxShowParticipantDataBean>>(view) {
                    @Override
                    public void onNext(FoxShowBaseBean<FoxShowParticipantDataBean> response) {
                        if (successCode.equals(response.getError())) {
                            Log.d("FoxShowPresenter", "Call fox show successfully.");
                            isCalling = true;
                            participant = response.getData();
                            // Status must be "InQueue" before playRingtone runs, because
                            // playRingtone returns early for any other status.
                            status = "InQueue";
                            playRingtone();
                            view.setCalling(true);
                        } else {
                            view.showToast(R.string.str_fox_show_connect_failed);
                            resetView();
                            view.resetView();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("FoxShowPresenter", "onError: " + e.getMessage());
                        view.showToast(R.string.str_fox_show_connect_failed);
                        // Notice UI to do reset operation.
                        resetView();
                        view.resetView();
                    }
                });
    }

    /**
     * Ends the call locally at once, then asks the server to remove this participant. currentTopic
     * and participant are cleared only on a success response, so after a failed delete the next
     * startCall may reuse the old topic. If there is no joined topic or participant, only the
     * local part runs.
     */
    public void resetView() {
        isCalling = false;
        status = "";
        stopRingtone();
        if (currentTopic == null || participant == null) return;
        model.deleteDeviceInTopic(currentTopic.getID(), participant.getID())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new PresenterObserver<FoxShowBaseBean<Object>>(view) {
                    @Override
                    public void onNext(FoxShowBaseBean<Object> response) {
                        if (successCode.equals(response.getError())) {
                            Log.d("FoxShowPresenter", "deleteDeviceInTopic: " + currentTopic.getID());
                            currentTopic = null;
                            participant = null;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("FoxShowPresenter", "onError: " + e.getMessage());
                    }
                });
    }

    /**
     * Hangs up every peer, then stops the outgoing audio; isCalling and the other call state of
     * the presenter stay unchanged.
     */
    public void hangUp() {
        if (voiceCallManager == null) {
            Log.e("FoxShowPresenter", "dialCall: manager is null !");
            return;
        }
        voiceCallManager.hangUpAll();
        voiceCallManager.stopSendAudio();
    }

    public boolean isCallActive() {
        return isCalling;
    }

    public void playRingtone() {
        // Does nothing while a ringtone is already playing, or when status is not "InQueue", for
        // example after an update has already moved it to "Working".
        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) return;
        if (!status.equals("InQueue")) return;
        AssetFileDescriptor afd = view.getRingtoneDescriptor("ringtone/fox_show_ring_tone.mp3");
        if (afd == null) return;
        try {
            if (ringtonePlayer == null) {
                ringtonePlayer = new MediaPlayer();
            }
            // Passes the asset's offset and length so that only the ringtone's bytes are read,
            // then closes the descriptor. Any exception in this block is only printed, which
            // leaves the call without a ringtone.
            ringtonePlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());
            afd.close();
            // Plays through the voice-call stream; prepareAsync returns immediately, and playback
            // begins in onPrepared.
            ringtonePlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(
                    AudioManager.STREAM_VOICE_CALL).build());
            ringtonePlayer.setOnPreparedListener(this);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a joined topic and participant. The response is handled on the main thread: a success
     * feeds updateStatus, while an error code shows a toast and resets only the view.
     */
    public void queryStatus() {
        if (currentTopic == null || participant == null) {
            return;
        }
        if (queryUseLock) {
            Log.e("FoxShowPresenter", "queryInfo: last query not end");
            return;
        }
        queryUseLock = true;
        model.queryInfo(currentTopic.getID(), participant.getID())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> queryUseLock = false)
                .subscribe(new PresenterObserver<FoxShowBaseBean<FoxShowParticipantDataBean>>(view) {
                    @Override
                    public void onNext(FoxShowBaseBean<FoxShowParticipantDataBean> response) {
                        if (successCode.equals(response.getError())) {
                            FoxShowParticipantDataBean participantDataBean = response.getData();
                            updateStatus(participantDataBean.getStatus());
                        } else {
                            view.showToast(R.string.str_fox_show_connect_failed);
                            view.resetView();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("FoxShowPresenter", "onError: " + e.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        if (!isCalling && !d.isDisposed()) {
                            Log.d("FoxShowPresenter", "onSubscribe: dispose");
                            d.dispose();
                        }
                    }
                });
    }

    /**
     * Stops the player only if it is playing, but always releases and nulls it, so the next
     * playRingtone builds a new one.
     */
    public void stopRingtone() {
        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        view.setRinging(true);
        mediaPlayer.start();
    }

    /**
     * Dials a single peer, and only when VoiceCallManager.phoneLogin is set, calling startDialing
     * before dialPeers. Audio that is already being sent is only logged, not stopped.
     */
    public void dialCall(String ID) {
        if (voiceCallManager == null) {
            Log.e("FoxShowPresenter", "dialCall: manager is null !");
            return;
        }
        if (VoiceCallManager.phoneLogin) {
            voiceCallManager.startDialing();
            LinkedList<String> peerList = new LinkedList<>();
            peerList.add(ID);
            if (voiceCallManager.isSendingAudio()) {
                Log.i("FoxShowPresenter", "dialCall: new incoming call");
            }
            voiceCallManager.dialPeers(peerList);
        }
    }
}
