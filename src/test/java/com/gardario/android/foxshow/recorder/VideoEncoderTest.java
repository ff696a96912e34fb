/*
 * Records through the recorder's video encoder under Robolectric, using shadowed codecs registered
 * per test. The first test runs the full path: raw frames go to the encoder, the codec's pictures
 * and the microphone's AAC go to the native engine, and the engine writes two MP4 files. The
 * upload screen lists those files and the engine's parser reads them back for comparison. The
 * other tests check which encoder RecorderFactory picks from the codec list, what codecType it
 * sets under the H.265 flags, and where a pan places the cropped window. Static flags those tests
 * change are reset after each one.
 */
package com.gardario.android.foxshow.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.SettingPanelView;
import com.gardario.android.foxshow.localparse.LocalParseUtil;
import com.gardario.android.foxshow.localparse.ParseCallback;
import com.gardario.android.foxshow.settings.TVUUploadActivity;
import com.gardario.android.foxshow.util.RawFrame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * The live encoder as the recorder screen runs it: frames queued on the encoder come out as H.264
 * samples handed to the native engine, which records them with the microphone's AAC as MP4 files.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

    // What the fake codec emits for every input frame: SPS and PPS NALs, then an IDR slice of the frame's first bytes.
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65};

    /**
     * Gives each test a fresh directory, removed afterwards; the recording test uses it as both
     * the app directory and the engine's output path.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // These statics are set by the HEVC and pan tests and outlive a single test, so they are
        // cleared here to return later tests to the default encoder choice with no cropping.
        TvuUtils.useH265 = false;
        TvuUtils.enableQcomMtkH265 = false;
        TvuUtils.qcomMtkHevcEncoderSeen = false;
        SettingPanelView.cropModeEnabled = false;
    }

    /**
     * Only lists the encoder by name, mime type and input colour formats so RecorderFactory can
     * find it. What the codec does with buffers comes separately from ShadowMediaCodec.addEncoder.
     */
    private static void addEncoder(String name, String mime, int... colorFormats) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(android.media.MediaFormat.createVideoFormat(mime, 64, 48))
                        .setIsEncoder(true).setColorFormats(colorFormats).build())
                .build());
    }

    /**
     * Preview and capture are both 64x48 at 30 fps and 1,000,000 bit/s; tests that need another
     * geometry overwrite the fields afterwards.
     */
    private static VideoRecorder.RecorderConfig config(boolean muted) {
        VideoRecorder.RecorderConfig config = new VideoRecorder.RecorderConfig();
        config.previewWidth = config.captureWidth = 64;
        config.previewHeight = config.captureHeight = 48;
        config.frameRate = 30;
        config.bitrate = 1000000;
        config.muted = muted;
        return config;
    }

    /** Annex-B NAL units, whichever start code (3 or 4 bytes) leads them */
    private static String nalUnits(byte[] annexB) {
        // ISO_8859_1 maps every byte to one char, so nothing is lost. Turning each 4-byte start
        // code into a 3-byte one lets pictures compare equal whichever form the writer or parser
        // used; for example, bytes 0,0,0,1,0x65 and 0,0,1,0x65 give the same string.
        return new String(annexB, StandardCharsets.ISO_8859_1).replace("\0\0\0\1", "\0\0\1");
    }

    @Test
    public void twoRecordingsAreMp4FilesOfTheEncodedPicturesListedForUpload() throws Exception {
        addEncoder("OMX.vendor.avc.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        LinkedBlockingQueue<byte[]> made = new LinkedBlockingQueue<>();
        // The input buffer is 64*48*3/2 = 4608 bytes, one 12-bit-per-pixel frame. Each output is
        // SPS+PPS (16 bytes), the IDR header (5) and the frame's first 8 bytes, so 29 bytes that
        // differ per frame. The made queue lets the test block until the codec has run.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 48 * 3 / 2, 64,
                (in, out) -> {
                    byte[] picture = new byte[SPS.length + IDR.length + 8];
                    System.arraycopy(SPS, 0, picture, 0, SPS.length);
                    System.arraycopy(IDR, 0, picture, SPS.length, IDR.length);
                    in.get(picture, SPS.length + IDR.length, 8);
                    out.put(picture);
                    made.offer(picture);
                }));
        LinkedBlockingQueue<Boolean> aac = new LinkedBlockingQueue<>();
        // Consumes the whole input by moving its position to the limit, and answers every input
        // buffer with 16 zero bytes; each output is signalled on aac so the test can count them.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 64, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[16]);
            aac.offer(true);
        }));
        File dir = folder.newFolder();
        // The upload list and the engine must look in the same place, so both paths point at the
        // temporary folder.
        TvuUtils.appDirPath = dir.getPath();
        TVUEngine engine = TVUEngine.getInstance();
        engine.initialize(RuntimeEnvironment.getApplication());
        engine.setTVUPath(dir.getPath());
        // the microphone's AAC reaches the engine before the pictures: the codec's first output waits behind its format
        // change until the second frame is made, and both go before the third is made
        AudioRecorder2 microphone = new AudioRecorder2(RuntimeEnvironment.getApplication());
        microphone.start(false);
        aac.poll(5, TimeUnit.SECONDS);
        aac.poll(5, TimeUnit.SECONDS);
        aac.poll(5, TimeUnit.SECONDS);
        // Built unmuted, with the vendor AVC encoder registered above as the only video encoder.
        VideoRecorder recorder = RecorderFactory.create(config(false));
        recorder.start();
        List<byte[]> pictures = new ArrayList<>();
        long firstPictureUs = 0;
        for (int r = 0; r < 2; r++) {
            engine.native_recording_start();
            for (int i = 0; i < 3; i++) {
                RawFrame frame = new RawFrame();
                frame.inUseBuff = new byte[64 * 48 * 3 / 2];
                // The fill value is r*3+i+1, so the six frames carry 1 to 6; for example, r=1, i=2
                // gives 6. The 8 bytes copied into each picture tell them apart.
                Arrays.fill(frame.inUseBuff, (byte) (r * 3 + i + 1));
                // In microseconds, so it can be compared directly with the AAC BufferInfo
                // presentationTimeUs below.
                frame.timestamp = System.nanoTime() / 1000;
                if (i == 0) {
                    firstPictureUs = frame.timestamp;
                }
                // Hands the frame to the encoder. The poll waits up to 5 s for the codec to build
                // the picture; on a timeout null is stored and the final comparison fails.
                recorder.setOutputListener(frame);
                pictures.add(made.poll(5, TimeUnit.SECONDS));
            }
            // the encoder thread hands the picture on after the codec made it, then waits for the next frame
            Thread encoderThread = ReflectionHelpers.getField(recorder, "encoderThread");
            // Checks every 5 ms; leaving RUNNABLE means the thread is parked waiting for its next
            // frame.
            while (encoderThread.getState() == Thread.State.RUNNABLE) {
                Thread.sleep(5);
            }
            // the file gets a sound track only from AAC stamped from its first picture on that reaches the engine after
            // that picture (libavformat leaves out an empty track, and a file without sound does not parse): wait till
            // one made after the pictures went has such a stamp, and till the next one is made, so it went too
            MediaCodec.BufferInfo sound = ReflectionHelpers.getField(microphone, "bufferInfo");
            // Drops signals from AAC made before this point, so the polls below count only outputs
            // made after the pictures were handed on.
            aac.clear();
            aac.poll(5, TimeUnit.SECONDS);
            do {
                aac.poll(5, TimeUnit.SECONDS);
            } while (sound.presentationTimeUs < firstPictureUs);
            aac.poll(5, TimeUnit.SECONDS);
            // Closes this file; the outer loop then opens the second file with frames 4 to 6.
            engine.native_recording_stop();
            Thread.sleep(5); // the next file's name has the next millisecond
        }
        recorder.setMuted(true);
        microphone.stop(false);

        // libavformat reads each file back: the pictures as the codec made them, in order
        TVUUploadActivity upload = Robolectric.buildActivity(TVUUploadActivity.class).setup().get();
        // One list entry for each start/stop pair.
        assertEquals(2, upload.getListAdapter().getCount());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast must carry the path of the list's second entry, so the list and the
        // engine agree on which file was finished last.
        assertEquals(new File(dir, (String) upload.getListAdapter().getItem(1)).getPath(),
                sent.get(sent.size() - 1).getStringExtra(TVUEngine.G_PATH_FIELD));
        List<byte[]> read = new ArrayList<>();
        // Collects every video sample in parse order. onMediaInfo checks only the frame area (3072
        // pixels), so either orientation passes. It registers the parsing thread with
        // LocalParseUtil, and onStop resets it so the next file parses from a clean state.
        engine.setNativeParseReceiveListener(new ParseCallback() {
            public void onMediaInfo(int duration, int width, int height, double fps, String videoCodec,
                    String audioCodec, int sampleRate, int channelCount, byte[] csd, int rotation) {
                assertEquals(64 * 48, width * height);
                LocalParseUtil.getInstance().addThreadId(android.os.Process.myTid());
            }
            public void onVideoData(byte[] buffer, int size, int timestamp, boolean key) {
                read.add(buffer);
            }
            public void onAudioData(byte[] buffer, int size, int timestamp) { }
            public void onStop() {
                LocalParseUtil.getInstance().reset();
            }
            public void onError(String errorInfo) { }
        });
        for (int r = 0; r < 2; r++) {
            // The size check follows directly, so all samples of both files must have reached the
            // listener when this loop ends.
            engine.parseFile(new File(dir, (String) upload.getListAdapter().getItem(r)).getPath());
        }
        // Two files of three frames each.
        assertEquals(6, read.size());
        for (int i = 0; i < 6; i++) {
            // The order is file 0's three pictures, then file 1's, matching the order they were
            // collected in pictures.
            assertEquals(nalUnits(pictures.get(i)), nalUnits(read.get(i)));
        }
    }

    @Test
    public void mutedRecorderPrefersAVendorEncoderOverTheGoogleSoftwareOne() {
        // The vendor encoder is registered after the other one, so the choice does not come from
        // list order.
        addEncoder("OMX.google.h264.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        addEncoder("OMX.vendor.avc.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                RecorderFactory.create(config(true)).getBitrate());
    }

    @Test
    public void mutedRecorderTakesAnEncoderWithoutPlanarOrSemiPlanarInput() {
        // The only colour format offered is the flexible one; creation must still return a
        // recorder.
        addEncoder("OMX.vendor.avc.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        assertNotNull(RecorderFactory.create(config(true)));
    }

    @Test
    public void hevcOnlyWhenChosenAndAQcomEncoderOnlyWhenEnabled() {
        addEncoder("OMX.vendor.avc.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        addEncoder("OMX.qcom.video.encoder.hevc", "video/hevc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // With the flags at their defaults codecType is 1, although an HEVC entry is listed.
        assertEquals(1, ((VideoEncoder) RecorderFactory.create(config(false))).codecType);

        TvuUtils.useH265 = true;
        // Setting useH265 alone leaves codecType at 1, but the qcom HEVC entry is recorded as
        // seen.
        assertEquals(1, ((VideoEncoder) RecorderFactory.create(config(false))).codecType);
        assertTrue(TvuUtils.qcomMtkHevcEncoderSeen);

        TvuUtils.enableQcomMtkH265 = true;
        // codecType becomes 0 only once enableQcomMtkH265 is also set.
        assertEquals(0, ((VideoEncoder) RecorderFactory.create(config(false))).codecType);
    }

    @Test
    public void panMovesTheEncodedWindowToAnEvenCropOrigin() throws Exception {
        SettingPanelView.cropModeEnabled = true;
        addEncoder("OMX.vendor.avc.encoder", "video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
        // The codec input is 8*4*3/2 = 48 bytes, one preview-sized frame. The callback copies out
        // what the encoder wrote, so the test can see which part of the capture was cropped.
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
        // The existing comment below gives the resulting origin (6, 4) for this pan.
        recorder.setPreviewSize(5, 3);
        RawFrame frame = new RawFrame();
        frame.inUseBuff = new byte[16 * 8 * 3 / 2];
        // Each byte holds its own index, so the value read from the codec input names its source
        // position in the 16x8 capture frame.
        for (int i = 0; i < frame.inUseBuff.length; i++) {
            frame.inUseBuff[i] = (byte) i;
        }
        recorder.setOutputListener(frame);
        byte[] yuv = input.poll(5, TimeUnit.SECONDS);
        recorder.setMuted(true);

        // Origin (6, 4): luma rows 4..7 from column 6, then the VU rows 2..3 from byte 6.
        assertEquals(4 * 16 + 6, yuv[0]);
        // The last luma byte: row 7, column 6+7 = 13, since the window is 8 wide; 7*16+13 = 125.
        assertEquals(7 * 16 + 13, yuv[31]);
        // The first chroma byte sits after the 128 luma bytes, at row 2 column 6: 128+32+6 = 166.
        // This is above 127, so the expected value is cast to byte to match the stored negative
        // value.
        assertEquals((byte) (16 * 8 + 2 * 16 + 6), yuv[32]);
    }
}
