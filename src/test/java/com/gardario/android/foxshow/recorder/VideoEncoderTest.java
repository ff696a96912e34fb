package com.gardario.android.foxshow.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.util.RawFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The live encoder as the recorder screen runs it: frames queued on the encoder come out as H.264
 * samples handed to the native engine, which writes them to the recording file.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

    // What the fake codec emits for every input frame: an SPS NAL, then the frame's first bytes.
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        TvuUtils.useH265 = false;
        TvuUtils.enableQcomMtkH265 = false;
        TvuUtils.flagP = false;
        SettingPanelView.advancedOptionB = false;
    }

    private static void addEncoder(String name, String mime, int... colorFormats) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(android.media.MediaFormat.createVideoFormat(mime, 64, 48))
                        .setIsEncoder(true).setColorFormats(colorFormats).build())
                .build());
    }

    private static VideoRecorder.RecorderConfig config(boolean muted) {
        VideoRecorder.RecorderConfig config = new VideoRecorder.RecorderConfig();
        config.previewWidth = config.captureWidth = 64;
        config.previewHeight = config.captureHeight = 48;
        config.frameRate = 30;
        config.bitrate = 1000000;
        config.muted = muted;
        return config;
    }

    @Test
    public void encodedFramesReachTheNativeRecordingFile() throws Exception {
        addEncoder("OMX.vendor.avc.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 48 * 3 / 2, 64,
                (in, out) -> {
                    out.put(SPS);
                    byte[] head = new byte[8];
                    in.get(head);
                    out.put(head);
                }));
        File dir = folder.newFolder();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TVUEngine.getInstance().initialize(org.robolectric.RuntimeEnvironment.getApplication());
        TVUEngine.getInstance().setTVUPath(dir.getPath());
        TVUEngine.getInstance().native_recording_start();

        VideoRecorder recorder = RecorderFactory.create(config(false));
        recorder.start();
        for (int i = 0; i < 3; i++) {
            RawFrame frame = new RawFrame();
            frame.inUseBuff = new byte[64 * 48 * 3 / 2];
            Arrays.fill(frame.inUseBuff, (byte) (i + 1));
            frame.timestamp = i * 33000L;
            recorder.setOutputListener(frame);
        }
        File[] files = dir.listFiles((d, name) -> name.endsWith(".h264"));
        for (int i = 0; i < 100 && (files.length == 0 || files[0].length() < 3 * 16); i++) {
            Thread.sleep(20);
        }
        recorder.setMuted(true);
        TVUEngine.getInstance().native_recording_stop();

        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, recorder.getBitrate());
        byte[] written = Files.readAllBytes(files[0].toPath());
        assertEquals(3 * 16, written.length);
        assertEquals(0x67, written[4]);
        assertEquals(3, written[47]);
    }

    @Test
    public void mutedRecorderPrefersAVendorEncoderOverTheGoogleSoftwareOne() {
        addEncoder("OMX.google.h264.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        addEncoder("OMX.vendor.avc.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                RecorderFactory.create(config(true)).getBitrate());
    }

    @Test
    public void hevcOnlyWhenChosenAndAQcomEncoderOnlyWhenEnabled() {
        addEncoder("OMX.vendor.avc.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        addEncoder("OMX.qcom.video.encoder.hevc", "video/hevc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        assertEquals(1, ((VideoEncoder) RecorderFactory.create(config(false))).codecType);

        TvuUtils.useH265 = true;
        assertEquals(1, ((VideoEncoder) RecorderFactory.create(config(false))).codecType);
        assertTrue(TvuUtils.flagP);

        TvuUtils.enableQcomMtkH265 = true;
        assertEquals(0, ((VideoEncoder) RecorderFactory.create(config(false))).codecType);
    }

    @Test
    public void panMovesTheEncodedWindowToAnEvenCropOrigin() throws Exception {
        SettingPanelView.advancedOptionB = true;
        addEncoder("OMX.vendor.avc.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(8 * 4 * 3 / 2, 8,
                (in, out) -> {
                    byte[] yuv = new byte[in.remaining()];
                    in.get(yuv);
                    input.offer(yuv);
                }));
        VideoRecorder.RecorderConfig config = config(false);
        config.captureWidth = 16;
        config.captureHeight = 8;
        config.previewWidth = 8;
        config.previewHeight = 4;
        VideoRecorder recorder = RecorderFactory.create(config);
        recorder.start();
        recorder.setPreviewSize(5, 3);
        RawFrame frame = new RawFrame();
        frame.inUseBuff = new byte[16 * 8 * 3 / 2];
        for (int i = 0; i < frame.inUseBuff.length; i++) {
            frame.inUseBuff[i] = (byte) i;
        }
        recorder.setOutputListener(frame);
        byte[] yuv = input.poll(5, TimeUnit.SECONDS);
        recorder.setMuted(true);

        // Origin (6, 4): luma rows 4..7 from column 6, then the VU rows 2..3 from byte 6.
        assertEquals(4 * 16 + 6, yuv[0]);
        assertEquals(7 * 16 + 13, yuv[31]);
        assertEquals((byte) (16 * 8 + 2 * 16 + 6), yuv[32]);
    }
}
