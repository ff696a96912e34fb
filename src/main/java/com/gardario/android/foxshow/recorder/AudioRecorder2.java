/*
 * Captures 48 kHz mono 16-bit PCM from an AudioRecord, encodes it to AAC and hands each packet,
 * wrapped in a 7-byte ADTS header, to TVUEngine, while also steering the input route between
 * built-in mic, wired headset and Bluetooth SCO. The constructor builds the AudioRecord and the
 * two-channel AAC MediaCodec. start() launches a capture thread, which reads, mutes, timestamps
 * and duplicates each mono packet into two channels, and an encoder thread, which drains the
 * queues into the codec; stop() joins both threads before releasing the recorder and codec. While
 * a local-parse thread is current (or its buffer is full) and playback is active, decoded audio
 * arriving through setAudioData is mixed with the captured mic frames before encoding. A broadcast
 * receiver, added by registerReceivers and removed by unregisterReceivers, and a popup of channel
 * icons keep the available-channel set and the static current channel in step with device events.
 */
package com.gardario.android.foxshow.recorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.GlobalFlags;
import com.gardario.android.foxshow.OldRecorderActivity;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.audio.AudioMixer;
import com.gardario.android.foxshow.component.ShadowImageView;
import com.gardario.android.foxshow.feedback.ResultListener;
import com.gardario.android.foxshow.localparse.LocalParseManager;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.mediaMind.MediaMindController;
import com.gardario.android.foxshow.pipmode.PipModeFlags;
import com.gardario.android.foxshow.uvc.UvcCameraManager;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.DensityUtil;
import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.util.TimedData;
import com.gardario.android.tvutalkshow.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * This class is responsible to find audio_in or audio_out device , capture the Proper Peripherals like
 * MIC , Headset. It is also responsible to Encode the audio Frames with
 * The AAC(Advanced Audio Codec)
 */
public class AudioRecorder2 {

    private String TAG = "TVUAudioRecorder";

    /**
     * Capture format: initAudioRecord derives bitsPerFrame and channelCount from these three
     * values, and writeAdtsHeader hard-codes the 48 kHz frequency index, so the rate and that
     * header must be kept in step.
     */
    private int sampleRate = 48000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Bytes reported by AudioRecord.getMinBufferSize for the format above; initAudioRecord copies
     * it into buffSize.
     */
    private int minBufferSize = 0;

    /**
     * readAudioData offers every successfully read raw mono frame here; offer fails without
     * blocking once five frames are waiting, so newer frames are dropped rather than stalling
     * capture.
     */
    public static BlockingQueue<TimedData> frameQueue = new LinkedBlockingQueue<TimedData>(5);

    /**
     * A Thread can be started only once, so calling start() again on the same instance after
     * stop() throws IllegalThreadStateException, which start() catches and logs.
     */
    private CaptureThread captureThread = new CaptureThread();

    /**
     * Time of the previous read inside the current one-second window, used by updateStats to
     * measure the gap between reads.
     */
    private long lastNanoTime = 0;

    /**
     * Start of the current one-second statistics window in System.nanoTime units; 0 makes the
     * first updateStats call close a window at once.
     */
    private long lastFpsTimeNs = 0;

    private long samplesThisSecond = 0;
    /**
     * Number of PCM frames in buffSize: bytes divided by (bitsPerFrame * channelCount / 8).
     * buffSize is the AudioRecord minimum buffer in bytes; each capture read takes half of it.
     */
    private int periodInFrames = 0;
    private int buffSize = 0;

    private int bitsPerFrame = 0;
    private int channelCount = 0;

    /**
     * Per-window counters of reads and failed reads, published into the static lastFps and
     * lastReadErrors when the window closes.
     */
    private long fpsCounter = 0;
    private long readErrorCount = 0;
    /**
     * Sum of per-read timing deviations within the window; divided by the read count to give
     * averageOffset.
     */
    private double offsetSum = 0;
    public static long lastFps;
    public static long lastReadErrors;

    public static double averageOffset;

    /**
     * Snapshot of encodeQueue's size, refreshed by the encoder thread on every loop pass.
     */
    public static int encodeQueueSize;

    /**
     * Set to null by stop(); encodeFrame returns early while it is null.
     */
    private MediaCodec encoder = null;
    private MediaFormat audioFormat;
    private String mimeType = "audio/mp4a-latm";

    /**
     * AAC target bitrate in bits per second (64 kbps), also reported to MediaMindController.
     */
    private int bitrate = 64 * 1000;

    /**
     * Capacity shared by encodeQueue and bufferPool; fillBufferPool allocates exactly this many
     * buffers.
     */
    private int queueCapacity = 5;

    /**
     * Stereo PCM frames waiting for the encoder in normal mode, filled by readAudioData or
     * setAudioData and drained by EncoderThread.
     */
    private BlockingQueue<TimedData> encodeQueue = new LinkedBlockingQueue<TimedData>(queueCapacity);

    /**
     * Recycled packet buffers for readAudioData; when empty, a fresh array is allocated instead of
     * waiting.
     */
    private BlockingQueue<byte[]> bufferPool = new LinkedBlockingQueue<byte[]>(queueCapacity);
    /**
     * Loop condition of CaptureThread: set true in start() before the thread starts and false in
     * stop() before it is joined.
     */
    private boolean capturing = false;
    /**
     * Loop condition of EncoderThread, managed like capturing.
     */
    public boolean started = false;
    private AudioRecord audioRecord;

    /**
     * Read on the capture thread for every packet; when true, the packet is still read from the
     * AudioRecord but zeroed and not sent to MediaMindController.
     */
    public static volatile boolean muted = false;

    /**
     * Reused by every encodeFrame call to receive output metadata; only the encoder thread touches
     * it.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private EncoderThread encoderThread = new EncoderThread();

    private FileOutputStream dumpStream;
    /**
     * With this left false, start(), encodeFrame and stop() skip all work on dumpStream.
     */
    private boolean dumpEnabled = false;

    /**
     * Ring of the four most recent inter-frame intervals in nanoseconds, averaged by
     * smoothTimestamp.
     */
    private int[] intervals = new int[4];
    private int intervalIndex;

    /**
     * lastTimestamp holds the previous raw capture time and lastMediaTime the previous smoothed
     * time, both in nanoseconds; nextTimestamp is the smoothed time just computed.
     */
    private long lastTimestamp = 0;
    private long nextTimestamp = 0;
    private long lastMediaTime = 0;

    private RecorderStatusListener levelListener;

    /**
     * Bound to the main looper so dismissChannelPopup can close the popup from the receiver or the
     * Bluetooth checker thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when startBluetoothSco switches to SCO; stopBluetoothSco does nothing unless it is set,
     * and refreshChannels uses it to decide whether Bluetooth is offered.
     */
    private boolean bluetoothScoRequested = false;

    private long lastReadTimeNs;

    /**
     * Used only when TvuUtils.useNewRecorder is set, receiving a channel name and whether that
     * channel is now available.
     */
    private ResultListener channelListener;

    /**
     * Represents the source from where Android captures audio.
     */
    private int source;

    /**
     * Time of the last level report in microseconds; updateVolumeLevel reports at most once every
     * 250 ms.
     */
    private long lastLevelTimestamp = 0;

    /**
     * This field is use to manage Audio streams which is taking part in Mixing
     */
    private int pipQueueCapacity = 5;
    /**
     * pipPrimaryQueue receives decoded playback audio from setAudioData, and pipSecondaryQueue
     * receives captured mic frames while the local-parse path is active; handlePipAudio pairs
     * them.
     */
    private BlockingQueue<TimedData> pipPrimaryQueue = new LinkedBlockingQueue<>(pipQueueCapacity);
    private BlockingQueue<TimedData> pipSecondaryQueue = new LinkedBlockingQueue<>(pipQueueCapacity);


    /**
     * Holds record of available channels or peripheral devices.
     */
    private Set<String> activeChannels = new HashSet<>(3);


    /**
     * True while restartRecording swaps the AudioRecord; readAudioData returns immediately during
     * that time.
     */
    private boolean restarting = false;

    /**
     * Used for receivers, views and dimensions; showChannelPopup also casts it to a recorder
     * activity.
     */
    private Context context;
    /**
     * Size and storage of the interleave output, reallocated only when the input length changes;
     * the same array is returned on every call, so callers must copy it before the next call.
     */
    private int interleavedSize = -1;
    private byte[] interleaveBuffer = null;

    /**
     * Keeps registerReceivers and unregisterReceivers from registering or unregistering twice.
     */
    private boolean receiversRegistered = false;

    /**
     * It receives broadcasts from bluetooth and headset related components
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACL connect, ACL disconnect, adapter off, SCO error and headset plug events
            // change routing or channels; the other actions are only logged.
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // A remote device found
                Logger.debug(TAG, "device found");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // A remote device is now connected
                Logger.debug(TAG, "device is now connected");
                // checkBluetoothA2dp polls A2DP state for up to ten seconds on its own thread and
                // starts SCO only if it turns on.
                checkBluetoothA2dp();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Bluetooth device searching started
                Logger.debug(TAG, "searching started");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Bluetooth device searching finished
                Logger.debug(TAG, "searching done");
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                Logger.debug(TAG, "connection state changed");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                // A remote device will be disconnected
                Logger.debug(TAG, "device is about to disconnect");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // stopBluetoothSco acts only if this class had started SCO, so disconnects of
                // unrelated devices leave routing alone.
                Logger.debug(TAG, "device has disconnected");
                // A remote device has been disconnected
                stopBluetoothSco();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // local Bluetooth adapter is changed
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // local Bluetooth adapter is off
                        Logger.debug(TAG, "local Bluetooth adapter is off");
                        stopBluetoothSco();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // local Bluetooth adapter is on
                        Logger.debug(TAG, "local Bluetooth adapter is on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // local Bluetooth adapter is turning off
                        Logger.debug(TAG, "local Bluetooth adapter is turning off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        // local Bluetooth adapter is turning on
                        Logger.debug(TAG, "local Bluetooth adapter is turning on");
                        break;
                    default:
                        break;
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // The -1 default matches no case, so an intent without the extra is ignored.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                switch (state) {
                    case AudioManager.SCO_AUDIO_STATE_ERROR:
                        Logger.debug(TAG, "AudioManager.SCO_AUDIO_STATE_ERROR");
                        stopBluetoothSco();
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        Logger.debug(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTING");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        Logger.debug(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
                        break;
                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        Logger.debug(TAG, "AudioManager.SCO_AUDIO_STATE_DISCONNECTED");
                        break;
                    default:
                        break;
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The plug broadcast uses 0 for unplugged and 1 for plugged; a missing extra
                // defaults to 0 and is treated as an unplug.
                int state = intent.getIntExtra("state", 0);
                // The set of available channels is about to change, so any open channel popup is
                // closed first.
                dismissChannelPopup();
                switch (state) {
                    case 0:
                        Logger.error(TAG, "STATE_UNPLUGGED");
                        // Once the headset is gone, routing falls back to the mic only if the
                        // headset was the chosen channel.
                        activeChannels.remove("channel_headset");
                        if ("channel_headset".equals(currentChannel)) {
                            switchToMic();
                        }
                        if (TvuUtils.useNewRecorder) {
                            if (channelListener != null) {
                                channelListener.onResult("channel_headset", false);
                            }
                        } else {
                            postChannelIcon(R.drawable.ic_mic);
                        }
                        break;
                    case 1:
                        Logger.error(TAG, "STATE_PLUGGED");
                        // The new UI keeps the user's choice and re-applies its routing: the
                        // headset route if it was chosen, or a fresh mic route, whose reset turns
                        // wired-headset mode off. A Bluetooth choice is left untouched.
                        activeChannels.add("channel_headset");
                        if (TvuUtils.useNewRecorder) {
                            if ("channel_headset".equals(currentChannel)) {
                                switchToHeadset();
                            } else if ("channel_mic".equals(currentChannel)) {
                                switchToMic();
                            }
                            if (channelListener != null) {
                                channelListener.onResult("channel_headset", true);
                            }
                        } else {
                            //if switched to bluetooth don't switch for headset.
                            if (currentChannel.equals("channel_bluetooth"))
                                return;
                            // The old UI switches to the headset and updates the icon unless
                            // Bluetooth is the current channel.
                            switchToHeadset();
                            postChannelIcon(R.drawable.ic_headset_mic);
                        }
                        break;
                    default:
                        Logger.error(TAG, "Invalid state");
                }
            }
        }
    };


    private PopupWindow channelPopup = null;

    /**
     * Session of the AudioRecord made in the constructor; start() attaches the echo canceler,
     * noise suppressor and gain control to it.
     */
    private int audioSessionId;
    private AudioManager audioManager;

    public AudioRecorder2(Context context) {
        this.context = context;
        // Stereo encoding matches the two-channel encoder format and interleaveChannels, which
        // doubles every mono sample.
        setStereoEncode(true);
        // Must run before getAudioSessionId below; if the AudioRecord constructor threw,
        // audioRecord is still null and that call throws NullPointerException.
        initAudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION);

        configureEncoder();

        //Initialize the time Interval Counter
        for (int index = 0; index < intervals.length; index++) {
            // 1 / sampleRate is integer division, so each entry starts at 0; the first
            // smoothTimestamp call sees a gap over 100 ms and overwrites them with 20 ms.
            intervals[index] = (1 / sampleRate) * 1000000000;
        }
        audioSessionId = audioRecord.getAudioSessionId();
        audioManager = (AudioManager) this.context
                .getSystemService(Context.AUDIO_SERVICE);
        // Passes the capture channel configuration (mono), not the two-channel encoder count.
        MediaMindController.getInstance().setEncodeParams(bitrate, sampleRate, channelConfig);
    }

    private void resetAudioRouting(AudioManager audioManager) {
        // Puts routing into one neutral state (normal mode, SCO off, speakerphone on, wired
        // headset off); each switchTo method calls this first so settings from a previous channel
        // do not carry over. A null manager leaves routing unchanged.
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setWiredHeadsetOn(false);
        }
    }

    private void encodeFrame(TimedData frame) {
        // Feeds one PCM frame into the codec and then drains every output packet ready at that
        // moment. Returns early after stop() has cleared the encoder.
        if (encoder == null) {
            Logger.debug(TAG, "audioEncode: restart audio encoder");
            return;
        }
        // The same 2 ms limit bounds both the input dequeue and each output dequeue, so a call
        // with nothing to drain still waits about 2 ms.
        long timeoutUs = 2000L;
        try {
            ByteBuffer[] codecInputBuffers = encoder.getInputBuffers();
            int inputBufferIndex = encoder.dequeueInputBuffer(timeoutUs);
            // With no input buffer free within 2 ms the frame is logged and dropped; draining
            // below still runs.
            if (inputBufferIndex >= 0) {
                ByteBuffer buffer;
                if (Build.VERSION.SDK_INT < 21) {
                    buffer = codecInputBuffers[inputBufferIndex];
                    buffer.clear();
                } else {
                    buffer = encoder.getInputBuffer(inputBufferIndex);
                }
                if (buffer != null) {
                    // A frame larger than the input buffer (KEY_MAX_INPUT_SIZE is 5000 bytes)
                    // throws BufferOverflowException, which the catch below turns into a dropped
                    // frame.
                    buffer.put(frame.data);

                }
                // frame.timestamp is used as the presentation time in microseconds, which
                // smoothTimestamp produces by dividing nanoseconds by 1000.
                encoder.queueInputBuffer(inputBufferIndex, 0, frame.data.length, frame.timestamp, 0);

            } else {
                Logger.debug(TAG, "No avaliable audio input buffer");
            }
        } catch (Exception e) {
            Logger.error(TAG, "audio encoder getInputBuffers:exception");
        }
        try {
            ByteBuffer[] codecOutputBuffers = encoder.getOutputBuffers();
            // Any negative index, including try-again, format-changed and buffers-changed codes,
            // ends the drain loop for this call.
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            while (outputBufferIndex >= 0) {
                int outBitsSize = bufferInfo.size;
                // Seven bytes are reserved for the ADTS header, which has no CRC here; a 200-byte
                // AAC payload gives a 207-byte packet.
                int outPacketSize = outBitsSize + 7;
                byte[] data = new byte[outPacketSize];
                ByteBuffer outputBuffer;
                if (Build.VERSION.SDK_INT < 21) {
                    outputBuffer = codecOutputBuffers[outputBufferIndex];
                } else {
                    outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
                }
                if (outputBuffer != null) {
                    //Set the output buffer position to offset
                    outputBuffer.position(bufferInfo.offset);
                    //Set the output buffer position to offset + size_of_buffer
                    outputBuffer.limit(bufferInfo.offset + outBitsSize);
                    //Write the formation of ADTS header
                    writeAdtsHeader(data, outPacketSize);

                    //Put the Encoded Data into data buffer
                    outputBuffer.get(data, 7, outBitsSize);
                    //reset the Position of output_buffer to offset.
                    outputBuffer.position(bufferInfo.offset);
                }
                // Write errors to the dump file are ignored so encoding continues.
                if (dumpEnabled) {
                    try {
                        dumpStream.write(data, 0, data.length);
                    } catch (IOException ioe) {
                    }
                }

                // TvuUtils.useH265 selects which engine entry point gets the ADTS packet. Both
                // receive presentationTimeUs / 1000, i.e. milliseconds.
                if (TvuUtils.useH265) {
                    TVUEngine.getInstance().sendH265Frame(data, data.length, bufferInfo.presentationTimeUs / 1000, 0);
                } else {
                    TVUEngine.getInstance().sendH264Frame(data, data.length, bufferInfo.presentationTimeUs / 1000, 0);
                }

                // Returns the buffer to the codec; data already holds its own copy.
                encoder.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
            }
        } catch (Exception e) {
            Logger.error(TAG, "audio encoder getOutputBuffers:exception");
        }
    }


    private void switchChannel(String channel) {
        // Any unknown channel name falls back to the mic route.
        switch (channel) {
            case "channel_bluetooth":
                switchToBluetooth();
                break;
            case "channel_headset":
                switchToHeadset();
                break;
            case "channel_mic":
                switchToMic();
                break;
            default:
                switchToMic();
        }
    }

    /**
     * Shows amplitude information at top.
     * In case of multiple channels (stereo) it considers first audio channel only.
     */
    private void updateVolumeLevel(byte[] pcm, int len, long timestamp) {


        // Throttle: the timestamp is in microseconds, so 250 * 1000 means one report per 250 ms at
        // most. The scan below covers the whole array rather than len bytes.
        if (timestamp - lastLevelTimestamp < 250 * 1000)
            return;

        lastLevelTimestamp = timestamp;
        short nMax = 0, nCurAbs;

        //greater nMax will give exact value for dB conversion.
        short wPCMAudioValue;
        for (int i = 0; i < pcm.length; i += 2) {
            // Builds each signed 16-bit sample from two little-endian bytes.
            wPCMAudioValue = (short) ((0xff & pcm[i]) | (0xff00 & (pcm[i + 1] << 8)));
            // The signed value is compared as is, so only positive samples can raise nMax.
            nCurAbs = wPCMAudioValue;
            if (nMax < nCurAbs)
                nMax = nCurAbs;
        }

        int nLevelValue = 0;

        int dB = 0;
        if (nMax < 1) {
            Logger.debug(TAG, "nMax < 1");
            dB = -60;
        } else
            dB = (int) (20.0 * Math.log10((nMax + 0.0) / 32767) - 0.5);

        // Maps -60..0 dB onto a 0..60 level, so -20 dB reports 40; anything below -60 dB, such as
        // a peak of 1 at about -90 dB, stays 0.
        if (dB >= -60 && dB <= 0) {
            nLevelValue = dB + 60;
        } else if (dB > 0) {
            nLevelValue = 60;
        }

        if (levelListener != null) {
            // Runs on the capture thread, so listeners that touch views must post to the main
            // thread.
            levelListener.onStatusChanged(nLevelValue);
        }
    }

    /**
     * Replaces a frame's jittery capture time with the previous smoothed time plus the average of
     * the last four intervals, and converts it from nanoseconds to microseconds. The average is
     * written back into the current slot. Example: four slots at 20 ms and a frame 22 ms after the
     * last gives an average of 20.5 ms, and the new time is lastMediaTime + 20.5 ms. Both the
     * capture path and setAudioData share this state.
     */
    private TimedData smoothTimestamp(TimedData frame) {
        long curTimestamp = frame.timestamp;
        int averageTime;
        int diffTime;
        int len = intervals.length;
        intervalIndex++;
        int estInterval = 20 * 1000 * 1000;

        // Any gap over 100 ms, including the first frame, when lastTimestamp is 0, restarts the
        // estimate. That frame's interval becomes 0, so the average is (3 * 20 ms + 0) / 4 = 15 ms
        // and its time lands 5 ms before the raw capture time.
        if (curTimestamp - lastTimestamp > 100 * 1000 * 1000) {
            //if the last frame is 100ms behind, reset estment
            Logger.error(TAG, "reset timestamp when frame interval exceed 100ms");
            lastTimestamp = curTimestamp;
            lastMediaTime = curTimestamp - estInterval;
            for (int i = 0; i < len; i++) {
                intervals[i] = estInterval;
            }
        }
        intervalIndex = intervalIndex % len;

        // Fits in an int because gaps over 100 ms were reset just above.
        diffTime = Long.valueOf(curTimestamp - lastTimestamp).intValue();
        intervals[intervalIndex] = diffTime;


        int sum = 0;
        for (int iTemp = 0; iTemp < len; iTemp++) {
            sum += intervals[iTemp];
        }
        averageTime = sum / len;

        nextTimestamp = lastMediaTime + averageTime;

        // Only logs when the average drifts outside 10 to 30 ms; the value is used either way.
        if (averageTime > 30 * 1000 * 1000 || averageTime < 10 * 1000 * 1000) {
            Logger.debug(TAG, "curT: " + curTimestamp + " laT:"
                    + lastTimestamp + " diff:"
                    + (curTimestamp - lastTimestamp) / (1000 * 1000) + " MT:"
                    + nextTimestamp + " ltMT:" + lastMediaTime + " interval:"
                    + (nextTimestamp - lastMediaTime) / (1000 * 1000)
                    + " offset:" + (nextTimestamp - curTimestamp)
                    / (1000 * 1000));
        }

        lastMediaTime = nextTimestamp;
        lastTimestamp = curTimestamp;
        // Storing the average instead of the raw gap damps jitter in later averages.
        intervals[intervalIndex] = averageTime;
        // lastMediaTime stays in nanoseconds; only the frame's copy is scaled to microseconds.
        frame.timestamp = nextTimestamp / 1000;
        return frame;
    }

    /**
     * Runs only with a UVC camera connected. Each all-zero buffer increments
     * GlobalFlags.silentAudioBufferCount, and non-silent buffers do not reset it, so the 100th silent buffer
     * overall switches capture to CAMCORDER. Muted frames are zeroed before this check and count
     * as silent.
     */
    private void checkSilence(byte[] data) {
        if (UvcCameraManager.getInstance().isConnected()) {
            boolean isSilence = true;
            int len = data.length;
            for (int i = 0; i < len; i++) {
                byte m = data[i];
                if (m != 0x00) {
                    isSilence = false;
                    break;
                }
            }

            if (isSilence) {
                GlobalFlags.silentAudioBufferCount++;
            }
            // The test is for exactly 100, so it fires once per count; restartRecording zeroes the
            // counter before checking the source, so counting starts again even if CAMCORDER is
            // already in use.
            if (GlobalFlags.silentAudioBufferCount == 100) {
                restartRecording(MediaRecorder.AudioSource.CAMCORDER);
            }
        }
    }

    private void setStereoEncode(boolean enable) {
        // Tells the engine to expect two-channel audio.
        TVUEngine.getInstance().setEnableStereoEncode(enable);
    }

    private void updateStats(int samplesRead) {
        // Called once per read. When at least a second has passed since the window opened, it
        // publishes the counters into the static fields and resets them; otherwise it counts the
        // read and adds its timing deviation.
        long nowNs = System.nanoTime();
        // The read that closes a window is not counted and does not move lastNanoTime, so the next
        // measured gap spans two reads.
        if ((nowNs - lastFpsTimeNs) >= 1000000000) {
            if (fpsCounter > 0 && readErrorCount > 0)
                Logger.error(TAG, "Audio FPS:" + fpsCounter + ":" + readErrorCount + ", offsetAvg:" + averageOffset);
            samplesThisSecond = 0;
            lastFpsTimeNs = nowNs;
            lastFps = fpsCounter;
            lastReadErrors = readErrorCount;
            // Keeps averageOffset unchanged when no reads were counted, avoiding a division by
            // zero.
            if (lastFps > 0)
                averageOffset = offsetSum / lastFps;
            fpsCounter = 0;
            readErrorCount = 0;
            offsetSum = 0;

        } else {
            long diff = nowNs - lastNanoTime;
            lastNanoTime = nowNs;
            long offsetAvg = diff / 1000;
            offsetSum = offsetSum + (double) Math.abs(offsetAvg - 20);
            samplesThisSecond += samplesRead;
            fpsCounter++;
        }
        lastReadTimeNs = nowNs;
    }

    private void postChannelIcon(int resid) {
        // The event carries a drawable id for the UI's channel icon; without a bus nothing is
        // posted.
        EventBus bus = EventBusHolder.getInstance().getEventBus();
        if (bus != null) {
            bus.post(new AudioChannelEvent(AudioMessageType.AUDIO_MESSAGE_TYPE_CHANGE_AUDIO_CHANNEL_ICON, resid));
        }
    }

    private void fillBufferPool(int packetSize) {
        byte[] packetData;
        // Extra offers fail once the pool already holds queueCapacity buffers, so repeated calls
        // from restartRecording do not grow it.
        for (int i = 0; i < queueCapacity; i++) {
            packetData = new byte[packetSize];
            bufferPool.offer(packetData);
        }
    }

    /**
     * Seconds waited by the current checker thread; reset to 0 after each wait. Concurrent
     * checkers share this counter.
     */
    private int bluetoothWaitSeconds;

    private void checkBluetoothA2dp() {
        // Starts a new thread on every call so the receiver's thread is not blocked by up to ten
        // one-second sleeps. Routing changes and listener callbacks below therefore run on this
        // background thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (bluetoothWaitSeconds < 10 && !audioManager.isBluetoothA2dpOn()) {
                    Logger.debug(TAG, "thread wait " + bluetoothWaitSeconds + "s for bluetooth a2dp on...");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bluetoothWaitSeconds++;
                }

                bluetoothWaitSeconds = 0;

                if (audioManager.isBluetoothA2dpOn()) {
                    Logger.debug(TAG, "is bluetooth a2dp on");
                    startBluetoothSco();
                } else {
                    // A2DP never came on: Bluetooth is no longer offered, and the mic route is
                    // applied unless the headset is the chosen channel.
                    activeChannels.remove("channel_bluetooth");
                    if (!"channel_headset".equals(currentChannel))
                        switchToMic();
                    Logger.debug(TAG, "is bluetooth a2dp not on");
                }

            }
        }).start();
    }

    private void checkWiredHeadset() {
        // Syncs the headset entry of activeChannels with AudioManager's wired-headset state;
        // called from refreshChannels.
        boolean isConnectWireHeadset = audioManager
                .isWiredHeadsetOn();
        Logger.error(TAG, "checkHeadset: isConnectWireHeadset = " + isConnectWireHeadset);

        if (isConnectWireHeadset) {
            activeChannels.add("channel_headset");
        } else {
            activeChannels.remove("channel_headset");
        }
    }

    /**
     * Last mic frame seen while mixing, reused when a playback frame arrives without a fresh mic
     * frame.
     */
    private TimedData lastPipFrame;

    private void handlePipAudio() {
        // Pairs one playback frame (primary) with one mic frame (secondary); a call can wait up to
        // 60 ms (one 20 ms sleep plus two 20 ms polls). With both present the mic frame is
        // remembered and mixed. A lone mic frame is discarded. A lone playback frame is encoded
        // unmixed when PipModeFlags.enabled is set or no mic frame was ever seen, and otherwise
        // mixed with the remembered one.
        try {
            if (pipPrimaryQueue.isEmpty() || pipSecondaryQueue.isEmpty())
                Thread.sleep(20);

            TimedData primary = pipPrimaryQueue.poll(20, TimeUnit.MILLISECONDS);
            TimedData secondary = pipSecondaryQueue.poll(20, TimeUnit.MILLISECONDS);

            if ((primary != null) && (secondary != null)) {
                lastPipFrame = secondary;
            } else if (secondary != null) {
                return;
            } else if (primary == null) {
                return;
            } else if (PipModeFlags.enabled || (lastPipFrame == null)) {
                encodeFrame(primary);
                return;
            } else {
                secondary = lastPipFrame;
            }

            // The mixed PCM replaces the playback frame's data and keeps its timestamp; a null
            // result drops the frame.
            byte[] mixedPCM = AudioMixer.getInstance().mixAudio(primary.data, secondary.data);

            if (mixedPCM == null) {
                Logger.error(TAG, "handlePIPAudio: " + primary.data.length + ",    " + secondary.data.length);
                return;
            }
            primary.data = mixedPCM;
            encodeFrame(primary);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startBluetoothSco() {
        // Only acts when SCO is not already on, so repeated A2DP checks do not re-run routing or
        // re-notify listeners.
        if (!audioManager.isBluetoothScoOn()) {
            Logger.debug(TAG, "is bluetooth not sco on, start sco on");
            bluetoothScoRequested = true;
            activeChannels.add("channel_bluetooth");
            // The new UI (useNewRecorder) keeps the user's choice, re-applies its routing and reports
            // through channelListener. The old UI switches to bluetooth and updates the icon.
            if (TvuUtils.useNewRecorder) {
                if ("channel_bluetooth".equals(currentChannel)) {
                    switchToBluetooth();
                } else if ("channel_mic".equals(currentChannel)) {
                    switchToMic();
                }
                if (channelListener != null) {
                    channelListener.onResult("channel_bluetooth", true);
                }
            } else {
                dismissChannelPopup();
                switchToBluetooth();
                postChannelIcon(R.drawable.ic_bluetooth);
            }
        } else {
            Logger.debug(TAG, "is bluetooth sco on");
        }
    }

    private void stopBluetoothSco() {
        // Undoes only what startBluetoothSco set up. The old UI falls back to the headset when one
        // is plugged in, and to the mic otherwise, and updates the icon to match.
        if (bluetoothScoRequested) {
            Logger.debug(TAG, "stop bluetooth sco");
            bluetoothScoRequested = false;
            activeChannels.remove("channel_bluetooth");
            if (TvuUtils.useNewRecorder) {
                if ("channel_bluetooth".equals(currentChannel)) {
                    switchToMic();
                }
                if (channelListener != null) {
                    channelListener.onResult("channel_bluetooth", false);
                }
            } else {
                dismissChannelPopup();
                if (activeChannels.contains("channel_headset")) {
                    switchToHeadset();
                    postChannelIcon(R.drawable.ic_headset_mic);
                } else {
                    switchToMic();
                    postChannelIcon(R.drawable.ic_mic);
                }
            }
        }
    }

    /**
     * Creates and configures the AAC encoder.
     */
    public void configureEncoder() {
        // Sets up a two-channel, 48 kHz AAC-LC encoder at 64 kbps without starting it; start()
        // calls encoder.start(). A configure failure is only logged and leaves the codec
        // unconfigured.
        encoder = TvuUtils.createEncoderByType(mimeType);
        // Two channels although capture is mono: interleaveChannels doubles each sample to supply
        // the second channel.
        audioFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, 2);
        audioFormat.setString(MediaFormat.KEY_MIME, mimeType);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        // Each interleaved frame is buffSize bytes and must fit within this 5000-byte input limit.
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 5000);
        try {
            encoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IllegalStateException e) {
            Logger.error(TAG, "codec failed configuration.");
            return;
        }
        Logger.debug(TAG, "Audio encoder configured with format:" + audioFormat);
    }

    public void initAudioRecord(int inputSource) {
        // Example: if the minimum is 3840 bytes, a frame is 2 bytes, periodInFrames is 1920, the
        // AudioRecord buffer is 7680 bytes, each capture read takes 1920 bytes (960 samples, 20 ms
        // at 48 kHz) and the interleaved frame is 3840 bytes. A negative error code from
        // getMinBufferSize makes the constructor throw IllegalArgumentException, which is caught
        // below.
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, pcmEncoding);
        Logger.debug(TAG, "AudioRecord min buffer size:" + minBufferSize);

        if (pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
            bitsPerFrame = 16;
        } else {
            bitsPerFrame = 8;
        }

        if (channelConfig == AudioFormat.CHANNEL_IN_LEFT || channelConfig == AudioFormat.CHANNEL_IN_MONO) {
            channelCount = 1;
        } else {
            channelCount = 2;
        }
        buffSize = minBufferSize;
        periodInFrames = buffSize / (bitsPerFrame * channelCount / 8);
        Logger.debug(TAG, "Modify to mAudioPeriodInFrames:" + periodInFrames + " mAudioBuffSize" + buffSize);
        try {
            // The AudioRecord gets twice the minimum buffer, room for four capture reads of
            // buffSize / 2 bytes.
            audioRecord = new AudioRecord(inputSource, sampleRate, channelConfig, pcmEncoding, buffSize * 2);
            // source changes only when construction succeeds; on failure the method returns before
            // refilling the pool.
            source = inputSource;
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "new AudioRecord failed.");
            return;
        }

        Logger.debug(TAG, "create AudioRecord:" +
                "source " + source +
                " SampleRate:" + sampleRate +
                " ChannelConfig:" + channelConfig +
                " AudioFormat:" + pcmEncoding +
                " BufferSize:" + buffSize
        );
        // Pool buffers match CaptureThread's read size of buffSize / 2 bytes.
        fillBufferPool(buffSize / 2);
    }

    /**
     * It reads one packet of audio data from the AudioRecord in form of byte array.
     * After that it made a proper structure, performs the time stamp, duplicates the mono
     * samples into two interleaved channels and queues them for the AAC encoder.
     */
    public void readAudioData(int packetSize, AudioRecord audioRecord) {
        // Returns without sleeping, so the capture loop spins until restartRecording finishes.
        if (restarting)
            return;

        int readStatus;
        int encodeOption;

        long curRecordTime = System.nanoTime();
        TimedData frame = new TimedData();

        byte[] packetData = bufferPool.poll();
        if (packetData == null) {
            packetData = new byte[packetSize];
        }
        frame.data = packetData;
        frame.timestamp = curRecordTime;

        if (audioRecord != null) {

            // The read still runs while muted, draining the recorder and keeping pacing, and only
            // then is the data zeroed.
            if (muted) {
                readStatus = audioRecord.read(frame.data, 0, packetSize);
                Arrays.fill(frame.data, (byte) 0);
            } else {
                readStatus = audioRecord.read(frame.data, 0, packetSize);
                MediaMindController.getInstance().sendAudioData(frame.data);
            }
            checkSilence(frame.data);
        } else {
            // Without a recorder, a 20 ms sleep stands in for the blocking read and the frame
            // becomes silence.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readStatus = 0;
            Arrays.fill(frame.data, (byte) 0);
        }
        // Option 0 is normal capture, where mic audio is encoded on its own. Option 1 applies
        // while a local-parse thread is current or its buffer is full, and then the mic frame goes
        // to the mixing queue.
        boolean useFrameTimingSettings = (LocalParseManager.getInstance().getCurrentStruct().threadId == 0) && (!LocalParseUtil.getInstance().isFull());

        if (useFrameTimingSettings)
            encodeOption = 0;
        else
            encodeOption = 1;

        // Read statistics and timestamp smoothing only run in normal mode, so mic frames sent for
        // mixing keep raw nanosecond timestamps; only their data is used.
        if (encodeOption == 0)
            updateStats(packetSize);

        // A negative status is a read error: the frame skips frameQueue and the level meter but is
        // still queued for encoding below.
        if (readStatus < 0) {
            readErrorCount++;
            Logger.error(TAG, "getting audio raw data failed");
        } else {
            frameQueue.offer(frame);
            // Nanoseconds are divided by 1000 to match the meter's microsecond throttle.
            updateVolumeLevel(frame.data, readStatus, frame.timestamp / 1000);
        }

        if (encodeOption == 0)
            frame = smoothTimestamp(frame);

        TimedData rawFrame = new TimedData();
        // The clone is needed because interleaveChannels returns a shared array that the next call
        // overwrites.
        rawFrame.data = interleaveChannels(frame.data).clone();
        rawFrame.timestamp = frame.timestamp;

        BlockingQueue<TimedData> nextTargetQueue;
        if (encodeOption == 0)
            nextTargetQueue = encodeQueue;
        else
            nextTargetQueue = pipSecondaryQueue;

        // offer drops the frame when the target already holds five.
        nextTargetQueue.offer(rawFrame);
        // return the packet buffer to the pool for reuse
        bufferPool.offer(packetData);
    }

    /**
     * This class runs in the background thread and keeps reading the Audio data
     * from the AudioRecord and write them to blocking queue for AAC Encoder to
     * consume.
     */
    private class CaptureThread extends Thread {
        @Override
        public void run() {
            // Urgent-audio priority reduces the chance of the blocking reads falling behind; each
            // pass reads buffSize / 2 bytes until capturing turns false.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Thread.currentThread().setName("Thread-AudioCapure");
            while (capturing) {
                readAudioData(buffSize / 2, audioRecord);
            }
            Logger.debug(TAG, "Exit audio capture thread");
        }
    }

    /**
     * It takes the PCM frames from the queues and encodes them into AAC.
     */
    public class EncoderThread extends Thread {
        @Override
        public void run() {
            // Each pass either mixes (while a local-parse thread is current or full and playback
            // is active), dropping pending normal frames, or encodes from encodeQueue, dropping
            // pending mix frames. The 200 ms poll lets the loop notice started = false within
            // about 200 ms.
            Thread.currentThread().setName("Thread-AudioEncoder");
            try {
                while (started) {
                    encodeQueueSize = encodeQueue.size();

                    if (((LocalParseManager.getInstance().getCurrentStruct().threadId != 0) || (LocalParseUtil.getInstance().isFull())) && (PlaybackState.active || PlaybackState.isPlaying())) {
                        if (encodeQueueSize != 0)
                            encodeQueue.clear();
                        handlePipAudio();
                    } else {
                        if (pipPrimaryQueue.size() != 0)
                            pipPrimaryQueue.clear();
                        if (pipSecondaryQueue.size() != 0)
                            pipSecondaryQueue.clear();
                        TimedData frame = encodeQueue.poll(200, TimeUnit.MILLISECONDS);
                        if (frame != null) {
                            encodeFrame(frame);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop; the interrupt flag is restored before the thread
                // exits.
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } finally {
                Logger.debug(TAG, "Exit Audio Encoder thread");
            }
        }
    }

    public void attachView(View cameraView) {
    }

    public void setChannelPopup(PopupWindow popup) {
        // Stores the popup so dismissChannelPopup and the click listeners can close it.
        channelPopup = popup;
    }

    public void setChannelListener(ResultListener listener) {
        channelListener = listener;
    }

    public void setLevelListener(RecorderStatusListener listener) {
        levelListener = listener;
    }

    public void start(boolean isEncoder) {
        // isEncoder only changes logging.
        if (isEncoder) {
            Logger.debug(TAG, "Do not need native_audio_start");
        }
        Logger.debug(TAG, "start()");

        if (dumpEnabled) {
            try {
                dumpStream = new FileOutputStream(new File(
                        "/mnt/sdcard/tvu_audio_samples_"
                                + System.currentTimeMillis() + ".aac"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Effects attach to the constructor's session; each enable method reuses an existing
        // effect and returns false when the effect is unavailable.
        enableEchoCanceler(audioSessionId);
        enableNoiseSuppressor(audioSessionId);
        enableAgc(audioSessionId);

        // Both flags are set before the threads start so their loops do not exit at once.
        capturing = true;
        started = true;

        try {
            // Steps run in order; an exception skips the rest and leaves recordingActive false.
            audioRecord.startRecording();

            encoder.start();
            captureThread.start();
            encoderThread.start();
            recordingActive = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "Exception occur in the start method of TVUAudioRecorder:" + e.getMessage());
        }
    }

    /**
     * Static, so it reflects the most recent start or stop of any instance.
     */
    public static boolean recordingActive = false;

    /*
     * 7 bytes ADTS (Audio Data Transport Stream) header (fixed-length
     * header(28-bit) + variable-length header (28-bit)).
     */
    public void writeAdtsHeader(byte[] packet, int packetLen) {
        // Example for packetLen 207: byte 2 is 64 + 12 + 0 = 76, byte 3 is 128 + 0, byte 4 is 207
        // >> 3 = 25 and byte 5 is (7 << 5) + 0x1F = 255. The 13-bit length field holds at most
        // 8191 bytes.
        int profile = 2; // AAC LC
        int freqIdx = 3; // 48KHz
        int chanCfg = 2; // CPE
        packet[0] = (byte) 0xFF; // Sync words
        packet[1] = (byte) 0xF9; // MPEG-4
        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    public void setAudioData(byte[] data, long timestamp, int threadId) {

        // Frames from a decoding thread that is no longer current are dropped.
        if (threadId != LocalParseUtil.getInstance().getCurrentThreadId()) {
            Logger.error(TAG, "setAudioData: wrong thread ! tid =  " + threadId + ",  " + LocalParseUtil.getInstance().getCurrentThreadId());
            return;
        }

        PlaybackState.decodedAudioFrames++;
        TimedData frame = new TimedData();

        frame.data = data;
        frame.timestamp = timestamp;
        // Playback frames share the smoothing and statistics state with capture; in normal mode
        // capture also uses it, and both sources feed encodeQueue.
        frame = smoothTimestamp(frame);
        updateStats(buffSize / 2);
        BlockingQueue<TimedData> targetQueue;
        // During playback the frame waits in the mixing queue for a mic frame; otherwise it goes
        // straight to the encoder. offer drops it when five are already waiting.
        if (PlaybackState.isPlaying() || PlaybackState.active) {
            targetQueue = pipPrimaryQueue;
        } else {
            targetQueue = encodeQueue;
        }

        targetQueue.offer(frame);
    }

    public byte[] interleaveChannels(byte[] data) {
        // Duplicates each 16-bit mono sample into left and right: [a0, a1, b0, b1] becomes [a0,
        // a1, a0, a1, b0, b1, b0, b1]. The input length must be even, or the last even index reads
        // past the end.
        int len = data.length;
        if (interleavedSize != len * 2) {
            interleavedSize = len * 2;
            interleaveBuffer = new byte[interleavedSize];
        }

        //interleave two channels(duplicate mono) and encode data.
        for (int j = 0; j < len; j++) {
            if (j % 2 == 0) { //even
                interleaveBuffer[j * 2] = data[j];
                interleaveBuffer[j * 2 + 1] = data[j + 1];
            } else { //odd
                interleaveBuffer[j * 2] = data[j - 1];
                interleaveBuffer[j * 2 + 1] = data[j];
            }
        }
        return interleaveBuffer;
    }

    /**
     * Refreshes the set of available channels from the current bluetooth and headset state.
     */
    public void refreshChannels() {
        // Bluetooth is offered based on whether this class requested SCO, not on AudioManager's
        // current SCO state.
        if (bluetoothScoRequested) {
            activeChannels.add("channel_bluetooth");
        } else {
            activeChannels.remove("channel_bluetooth");
        }
        checkWiredHeadset();
    }

    /**
     * Shows a popup next to the given view to choose between the available audio channels.
     */
    public void showChannelPopup(View anchor) {
        // The height comes from the anchor's measured height, so the anchor must already be laid
        // out. context must be a RecorderActivity when TvuUtils.useNewRecorder is set and an
        // OldRecorderActivity otherwise, or the casts below throw.
        PopupWindow popup = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, anchor.getMeasuredHeight());
        // Bluetooth and headset icons appear only for available channels, and the mic icon is
        // always added last.
        LinearLayout layout = new LinearLayout(context);
        if (activeChannels.contains("channel_bluetooth")) {
            ShadowImageView bluetoothView = new ShadowImageView(context);
            bluetoothView.setmShadowOffset(1.0f);
            bluetoothView.setmBlurType(3);
            bluetoothView.setImageResource(R.drawable.ic_bluetooth);
            bluetoothView.setOnClickListener(bluetoothClickListener);
            layout.addView(bluetoothView);
        }
        if (activeChannels.contains("channel_headset")) {
            ShadowImageView headsetView = new ShadowImageView(context);
            headsetView.setmShadowOffset(1.0f);
            headsetView.setmBlurType(3);
            headsetView.setImageResource(R.drawable.ic_headset_mic);
            headsetView.setOnClickListener(headsetClickListener);
            layout.addView(headsetView);
        }
        ShadowImageView micView = new ShadowImageView(context);
        micView.setmShadowOffset(1.0f);
        micView.setmBlurType(3);
        micView.setImageResource(R.drawable.ic_mic);
        micView.setOnClickListener(micClickListener);
        layout.addView(micView);
        popup.setContentView(layout);
        popup.setFocusable(false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // The popup sits 40 dp from the end edge and 62 dp above the anchor's centre, or 86 dp
        // when the overlay is visible.
        int defaultYOffset = DensityUtil.dpToPx(context, 62.0f);
        int xOffset = DensityUtil.dpToPx(context, 40.0f);
        View overlayView;
        if (TvuUtils.useNewRecorder) {
            overlayView = ((RecorderActivity) context).getOverlayView();
        } else {
            overlayView = ((OldRecorderActivity) context).getOverlayView();
        }
        int yOffset = overlayView != null && overlayView.getVisibility() == View.VISIBLE
                ? DensityUtil.dpToPx(context, 86.0f) : defaultYOffset;
        popup.showAtLocation(anchor, Gravity.END, xOffset, -yOffset);
        // Replaces any stored popup without dismissing it.
        channelPopup = popup;
    }

    /**
     * Stops capturing and encoding and releases the recorder and encoder.
     *
     * @param isEncoder
     */
    public void stop(boolean isEncoder) {
        //Indicates that capturing has been stopped.
        capturing = false;
        // Both loops see their flags cleared before the joins, so capture ends after its current
        // read and encoding within about 200 ms.
        recordingActive = false;
        started = false;

        if (!isEncoder) {
            Logger.debug(TAG, "Begin to stop and release JNI layer components");
        }
        try {
            // The threads are joined before the recorder and codec are released, so neither is in
            // use during release. An exception here skips the remaining release steps.
            captureThread.join();
            Logger.debug(TAG, "wait audio capture thread exit successfully");
            encoderThread.join();
            Logger.debug(TAG, "wait audio encoder thread exit successfully");

            //Stop the recording and set Audio record instance to null
            Logger.debug(TAG, "Stop and release resource mAudioRecorder");
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            //Stop the encoding and set codec instance to null.
            Logger.debug(TAG, "Stop and release resource mAudioCodec");
            // encoder becomes null, so a late encodeFrame call returns early.
            encoder.stop();
            encoder.release();
            encoder = null;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG,"Exception occur in the stop method of TVUAudioRecorder:" + e.getMessage());
        }
        if (dumpEnabled) {
            try {
                dumpStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        recordingActive = false;
        // Effects are released after the recorder, and their fields are cleared so enable methods
        // create them anew.
        releaseEchoCanceler();
        releaseNoiseSuppressor();
        releaseAgc();

        if (activeChannels != null) {
            // Emptied here; refreshChannels or new device events refill it.
            activeChannels.clear();
        }
    }

    private AcousticEchoCanceler echoCanceler;

    public boolean enableEchoCanceler(int audioSession) {
        // Creates the effect once per instance and then only reports its state;
        // releaseEchoCanceler must run before a new one can be created.
        if (!AcousticEchoCanceler.isAvailable()) {
            Logger.debug(TAG, "AcousticEchoCanceler is not available");
            return false;
        }

        Logger.debug(TAG, "AcousticEchoCanceler is available, audioSession id = " + audioSession);

        if (echoCanceler == null) {
            echoCanceler = AcousticEchoCanceler.create(audioSession);
            echoCanceler.setEnabled(true);

        }
        return echoCanceler.getEnabled();
    }

    /**
     * Static, so every instance shares one chosen channel; only the switchTo methods change it.
     */
    private static String currentChannel = "channel_mic";

    public void switchToBluetooth() {
        // The channel is recorded before routing changes, so receivers compare against the new
        // choice.
        currentChannel = "channel_bluetooth";
        resetAudioRouting(audioManager);
        // Only devices whose manufacturer string is exactly "samsung" get communication mode
        // before SCO starts.
        if (Build.MANUFACTURER.equals("samsung")) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }


    private AutomaticGainControl gainControl;

    public boolean enableAgc(int audioSession) {
        // Same create-once pattern as enableEchoCanceler.
        if (!AutomaticGainControl.isAvailable()) {
            Logger.debug(TAG, "AutomaticGainControl is not available");
            return false;
        }

        Logger.debug(TAG, "AutomaticGainControl is available, audioSession id = " + audioSession);

        if (gainControl == null) {
            gainControl = AutomaticGainControl.create(audioSession);
            gainControl.setEnabled(true);

        }
        return gainControl.getEnabled();
    }

    public void switchToMic() {
        // After the reset the speakerphone is on; it is set again once the mode changes to
        // communication.
        currentChannel = "channel_mic";
        resetAudioRouting(audioManager);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    private NoiseSuppressor noiseSuppressor;

    public boolean enableNoiseSuppressor(int audioSession) {
        // Same create-once pattern as enableEchoCanceler.
        if (!NoiseSuppressor.isAvailable()) {
            Logger.debug(TAG, "NoiseSuppressor is not available");
            return false;
        }

        Logger.debug(TAG, "NoiseSuppressor is available, audioSession id = " + audioSession);

        if (noiseSuppressor == null) {
            noiseSuppressor = NoiseSuppressor.create(audioSession);
            noiseSuppressor.setEnabled(true);

        }
        return noiseSuppressor.getEnabled();
    }

    public void switchToHeadset() {
        // Wired-headset mode is turned on after the reset has turned it off.
        currentChannel = "channel_headset";
        resetAudioRouting(audioManager);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setWiredHeadsetOn(true);
    }

    public void restartRecording(int audioSource) {
        // The silence counter resets even when the source is unchanged and nothing else happens.
        GlobalFlags.silentAudioBufferCount = 0;
        if (source == audioSource) {
            return;
        }
        // Blocks readAudioData while the old recorder is released and a new one is built and
        // started; only IllegalStateException is caught, and the flag is cleared in every case.
        restarting = true;
        source = audioSource;
        try {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            initAudioRecord(audioSource);
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            restarting = false;
        }
        Logger.error(TAG, "readAudioRawData: restart audio " + audioSource);
    }

    /**
     * Returns the set of active channels ("channel_bluetooth", "channel_headset", "channel_mic").
     *
     * @return
     */
    public Set<String> getActiveChannels() {
        // Returns the live set itself, which the receiver and the Bluetooth checker thread modify.
        return activeChannels;
    }

    /**
     * Returns the current sample rate.
     *
     * @return
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Returns the icon of the preferred available channel and, in the old UI, switches to it.
     */
    public int getChannelIconRes() {
        // Priority is bluetooth, then headset, then mic. Only the old UI (useNewRecorder false) also
        // switches routing.
        int imageRes;
        // Bluetooth wins over headset, and headset wins over mic.
        if (activeChannels.contains("channel_bluetooth")) {
            imageRes = R.drawable.ic_bluetooth;
            if (!TvuUtils.useNewRecorder)
                switchToBluetooth();
        } else if (activeChannels.contains("channel_headset")
                ) {
            imageRes = R.drawable.ic_headset_mic;

            if (!TvuUtils.useNewRecorder)
                switchToHeadset();
        } else {
            imageRes = R.drawable.ic_mic;

            if (!TvuUtils.useNewRecorder)
                switchToMic();
        }

        return imageRes;
    }

    public int getSource() {
        return source;
    }

    public PopupWindow getChannelPopup() {
        return channelPopup;
    }

    public void dismissChannelPopup() {
        // Dismissal is posted to the main thread because callers include the receiver and the
        // checker thread. The field is cleared only if no newer popup has replaced it meanwhile.
        if (channelPopup != null && channelPopup.isShowing()) {
            final PopupWindow popup = channelPopup;
            mainHandler.post(() -> {
                popup.dismiss();
                if (channelPopup == popup) {
                    channelPopup = null;
                }
            });
        }
    }

    /**
     * Each icon listener logs the click, switches routing, updates the icon and closes the popup
     * directly, since clicks arrive on the main thread.
     */
    private View.OnClickListener bluetoothClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AnalyticsTracker.getInstance().logClick("channel_bluetooth");

            switchChannel("channel_bluetooth");
            postChannelIcon(R.drawable.ic_bluetooth);

            if (channelPopup != null) {
                channelPopup.dismiss();
                channelPopup = null;
            }
        }
    };


    /**
     * Same steps as the Bluetooth listener, for the wired headset.
     */
    private View.OnClickListener headsetClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AnalyticsTracker.getInstance().logClick("channel_headset");

            switchChannel("channel_headset");
            postChannelIcon(R.drawable.ic_headset_mic);

            if (channelPopup != null) {
                channelPopup.dismiss();
                channelPopup = null;
            }
        }
    };


    /**
     * Same steps as the Bluetooth listener, for the built-in mic.
     */
    private View.OnClickListener micClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AnalyticsTracker.getInstance().logClick("channel_mic");

            switchChannel("channel_mic");
            postChannelIcon(R.drawable.ic_mic);

            if (channelPopup != null) {
                channelPopup.dismiss();
                channelPopup = null;
            }
        }
    };

    public void registerReceivers() {
        // Checks for an already connected A2DP device first, since no connect event will arrive
        // for it. Registering for the sticky headset-plug broadcast delivers the current plug
        // state at once.
        if (!receiversRegistered) {
            checkBluetoothA2dp();
            IntentFilter connectIntent = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            IntentFilter disconnectRequestIntent = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            IntentFilter disconnectIntent = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            IntentFilter foundIntent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            IntentFilter searchFinishedIntent = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            IntentFilter searchStartedIntent = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            IntentFilter connectStateIntent = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            connectStateIntent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

            IntentFilter scoChangedIntent = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            IntentFilter headsetIntent = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    /*
     * Register receivers to be notified from bluetooth related
     * events
     */
            context.registerReceiver(deviceReceiver, connectIntent);
            context.registerReceiver(deviceReceiver, disconnectRequestIntent);
            context.registerReceiver(deviceReceiver, disconnectIntent);
            context.registerReceiver(deviceReceiver, foundIntent);
            context.registerReceiver(deviceReceiver, searchFinishedIntent);
            context.registerReceiver(deviceReceiver, searchStartedIntent);
            context.registerReceiver(deviceReceiver, connectStateIntent);
            context.registerReceiver(deviceReceiver, scoChangedIntent);
            context.registerReceiver(deviceReceiver, headsetIntent);
            receiversRegistered = true;
        }
    }

    public void releaseEchoCanceler() {
        // Disables the effect, then releases it and clears the field so enableEchoCanceler creates
        // a new one.
        if (echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            echoCanceler = null;
        }
    }

    public void releaseAgc() {
        // Same release steps as releaseEchoCanceler.
        if (gainControl != null) {
            gainControl.setEnabled(false);
            gainControl.release();
            gainControl = null;
        }
    }

    public void releaseNoiseSuppressor() {
        // Same release steps as releaseEchoCanceler.
        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
        }
    }

    public void clearEncodeQueue() {
        // Drops any PCM frames not yet encoded.
        encodeQueue.clear();
    }

    public void unregisterReceivers() {
        if (receiversRegistered) {
            // Routing returns to the neutral speaker state. One unregisterReceiver call removes
            // all nine filters registered for deviceReceiver.
            resetAudioRouting(audioManager);
            context.unregisterReceiver(deviceReceiver);
            receiversRegistered = false;
        }
    }

}
