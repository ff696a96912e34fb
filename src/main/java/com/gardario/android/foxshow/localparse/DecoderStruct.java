/*
 * Holds the state of one parse slot, shared by its video decoder, its audio decoder and the
 * manager: the bound parse thread id, stop and send flags, timing anchors and stream details.
 */
package com.gardario.android.foxshow.localparse;

public class DecoderStruct {
    public VideoDecoder videoDecoder;
    public AudioDecoder audioDecoder;
    /**
     * 0 means no parse thread is bound; doStopParse resets it to 0, and findStructByTid matches on
     * it.
     */
    public int threadId = 0;
    /**
     * Set to end doStopParse's wait for the queues to drain, and cleared again after the stop.
     */
    public boolean stopImmediately = false;
    /**
     * Gates whether AudioDecoder passes decoded audio to the recorder.
     */
    public boolean sendDecodedData = false;
    public long firstAudioTime = 0;
    /**
     * While this is 0 the audio thread holds back all packets; otherwise it is the clock origin
     * for audio timestamps.
     */
    public long firstVideoTime = 0;
    public boolean audioReceived = false;
    public String fileDuration = "";
    public String localFileResolution = "";
    public String videoCodec = "";
    public String audioCodec = "";
    public int audioSampleRate = 0;
    public int audioChannelCount = 0;
    /**
     * Multiplied by 1,000,000 and added to each audio packet's due time.
     */
    public int perFrameDuration = 33;//1000ms according to video's fps.
    public int videoFps = 30;
    public int parseAudioSpeed = 0;
    public int parseVideoSpeed = 0;
    public int rotation = 0;

    /**
     * Each decoder receives this struct, so all three objects share one set of fields.
     */
    public DecoderStruct() {
        videoDecoder = new VideoDecoder(this);
        audioDecoder = new AudioDecoder(this);
    }

    @Override
    public String toString() {
        return "DecoderStruct{" +
                "videoDecoder=" + videoDecoder +
                ", audioDecoder=" + audioDecoder +
                ", tid=" + threadId +
                ", stopImmediately=" + stopImmediately +
                ", whetherSendDecodedData=" + sendDecodedData +
                ", firstAudioReceivedTime=" + firstAudioTime +
                ", firstVideoDecodedTime=" + firstVideoTime +
                ", isAudioReceived=" + audioReceived +
                ", fileDuration='" + fileDuration + '\'' +
                ", localFileResolution='" + localFileResolution + '\'' +
                ", videoCodec='" + videoCodec + '\'' +
                ", audioCodec='" + audioCodec + '\'' +
                ", audioSampleRate=" + audioSampleRate +
                ", audioChannelCount=" + audioChannelCount +
                ", perFrameDuration=" + perFrameDuration +
                ", videoFps=" + videoFps +
                ", parseAudioSpeed=" + parseAudioSpeed +
                ", parseVideoSpeed=" + parseVideoSpeed +
                ", rotation=" + rotation +
                '}';
    }
}
