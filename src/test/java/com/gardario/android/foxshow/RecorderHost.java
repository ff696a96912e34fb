/*
 * Gives Robolectric the device the recorder screen needs, then creates, opens, resumes and
 * releases that screen for tests. build() calls setUpPhone before every activity controller, so
 * each screen finds the same cameras, codecs, GL version and storage in Robolectric's shadow
 * registries. The nested shadow classes replace native JPEG compression from YUV and give a
 * TextureView its surface without any drawing. resume and release hand their work to the screen's
 * own looper thread through runAfterSent, so it runs after whatever the screen has already queued.
 * release must end every test, because static flags and singletons outlive the activity.
 */
package com.gardario.android.foxshow;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.recorder.AudioRecorder2;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.foxshow.webrtc.VoiceCallManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The recorder screen as host of the screens it lends its web view, engine and menus to. */
public final class RecorderHost {

    /**
     * Gives the host what every phone this app runs on has, through Robolectric's shadows: GL ES 2.0, a back and a
     * front Camera1 camera (preview sizes up to 1920x1080, the back one with a torch), an H.264 and an AAC encoder
     * (pass-through codecs: what goes in comes out), an H.264 decoder that hands whole pictures, an AAC decoder
     * (pass-through), an AMR-NB decoder, a FLAC encoder (pass-through) and free storage. JPEG from YUV and a shown
     * TextureView's surface come from the shadows below (robolectric.properties names them).
     */
    public static void setUpPhone() {
        Context app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        // The upper 16 bits hold the major version and the lower 16 the minor, so 0x20000 reads as
        // 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Ids 0 and 1 map to facing back and facing front.
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // Each camera is opened only to reach its parameters and is released at once, so the
            // screen can open it later.
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            shadowOf(parameters).addSupportedPreviewSize(1280, 720);
            shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
            if (id == 0) {
                shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                        Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.release();
        }
        // 1920 * 1088 * 3 / 2 = 3,133,440 bytes, a 1920x1080 picture with its height taken up to
        // the next multiple of 16.
        int picture = 1920 * 1088 * 3 / 2;
        // The encoder passes pictures through, the decoder is WholePictures, and only the
        // semi-planar color format is listed.
        addCodec("video/avc", passThrough(picture), new CodecConfig(picture, picture, new WholePictures()),
                CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // AAC gets two pass-through configs, since isEncoder below tells encoder from decoder by
        // identity.
        addCodec("audio/mp4a-latm", passThrough(65536), passThrough(65536));
        // an AMR-NB frame decodes to 20 ms of 8 kHz mono: 320 bytes (silence here)
        addCodec("audio/3gpp", null, new CodecConfig(65536, 320, (in, out) -> out.put(new byte[320])));
        // FLAC is encoder only; the null decoder is skipped.
        addCodec("audio/flac", passThrough(65536), null);
        // 1 << 20 blocks in all, half of them free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    private static CodecConfig passThrough(int bufferSize) {
        // Input and output buffers are the same size, so a full input always fits in the output.
        return new CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in));
    }

    /** Lists the codecs of the type (encoder, decoder or both) and makes them: the list's format is what they take. */
    private static void addCodec(String mime, CodecConfig encoder, CodecConfig decoder, int... colorFormats) {
        for (CodecConfig codec : new CodecConfig[] {encoder, decoder}) {
            // A null side is skipped, so a type can have only an encoder or only a decoder.
            if (codec == null) {
                continue;
            }
            // Reference identity, so even configs that behave alike must be separate objects to
            // register as both encoder and decoder.
            boolean isEncoder = codec == encoder;
            // Listed formats: video at 1920x1080, audio at 44100 Hz stereo.
            MediaFormat format = mime.startsWith("video") ? MediaFormat.createVideoFormat(mime, 1920, 1080)
                    : MediaFormat.createAudioFormat(mime, 44100, 2);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("host." + mime + (isEncoder ? ".encoder" : ".decoder")).setIsEncoder(isEncoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setIsEncoder(isEncoder).setColorFormats(colorFormats).build())
                    .build());
            // Registers the behaviour under the same MIME type as the listed codec info.
            if (isEncoder) {
                ShadowMediaCodec.addEncoder(mime, codec);
            } else {
                ShadowMediaCodec.addDecoder(mime, codec);
            }
        }
    }

    /**
     * A phone's H.264 decoder as far as the app reads it: input of a whole picture (width*height*3/2 of the size it was
     * configured for) comes out as it is (the return feed's echo of the pass-through encoder), a shorter packet (a
     * file's or a drone's compressed picture) as a plain grey picture of that size.
     */
    private static final class WholePictures implements CodecConfig.Codec {
        /**
         * Volatile because it is written at configure and read while pictures are processed; one
         * field serves all decoders, so a new configure changes the size for every decoder.
         */
        private volatile int size; // of the last configured decoder's pictures

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // For example, 1280x720 gives 1,382,400 bytes.
            size = format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Only an input of exactly one picture is copied; a shorter or a longer one copies
            // nothing.
            if (in.remaining() == size) {
                out.put(in);
            }
            // After a copy the position already equals size, so nothing is added; otherwise every
            // byte becomes 128, which makes the luma mid-grey and the chroma neutral.
            while (out.position() < size) {
                out.put((byte) 128);
            }
        }
    }

    /** A phone's JPEG from YUV: the NV21 picture to ARGB (BT.601), then the bitmap compressed as JPEG. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @Implementation
        protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
                int[] strides, int quality, OutputStream stream, byte[] storage) {
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Offsets and strides come from the YuvImage, so padded rows are read
                    // correctly.
                    int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                    // One chroma row serves two luma rows and one pair serves two pixels; x & ~1
                    // rounds x down to even, and the pair holds V then U.
                    int vu = offsets[1] + y / 2 * strides[1] + (x & ~1);
                    int v = (yuv[vu] & 0xff) - 128;
                    int u = (yuv[vu + 1] & 0xff) - 128;
                    // With luma 128 and u = v = 0 every channel is 128, a grey pixel.
                    argb[y * width + x] = Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v),
                            clamp(luma + 1.772f * u));
                }
            }
            // The compress result is returned as the native call's own result.
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(float channel) {
            // Truncates, then limits the value to 0..255: 300.7 becomes 255 and -3.2 becomes 0.
            return Math.max(0, Math.min(255, (int) channel));
        }
    }

    /**
     * A phone's window gives a TextureView its SurfaceTexture (and tells its listener) when it first draws it; nothing
     * draws here, so it is given at the view's first layout.
     */
    @Implements(TextureView.class)
    public static class ShownTextureView extends ShadowTextureView {
        @RealObject
        private TextureView view;

        @Implementation
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // TextureView's own onSizeChanged runs first, so the view's real size handling still
            // happens.
            reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
            // Only the first layout creates a texture; later size changes keep it.
            if (view.getSurfaceTexture() == null) {
                SurfaceTexture texture = new SurfaceTexture(false);
                // Set directly in the field, so getSurfaceTexture() returns it from now on.
                ReflectionHelpers.setField(view, "mSurface", texture);
                if (view.getSurfaceTextureListener() != null) {
                    // The listener hears of the texture with the size of that layout, as it would
                    // at a first draw.
                    view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
                }
            }
        }

        @ForType(TextureView.class)
        interface TextureViewReflector {
            @Direct
            void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
        }
    }

    /** Creates the new recorder screen, on the host of setUpPhone, with its voice server pointed at a closed local port. */
    public static RecorderActivity create() {
        return build().create().get();
    }

    /** Opens the new recorder screen as the launcher does (created, started, resumed, shown): its capture runs. */
    public static RecorderActivity open() {
        // setup() runs create, start, postCreate, resume and visible in that order.
        return build().setup().get();
    }

    /** The controller of create()'s screen, for tests that start it their own way or turn it. */
    public static ActivityController<RecorderActivity> build() {
        // Every build registers the phone again before the controller exists, so create always
        // finds the cameras and codecs.
        setUpPhone();
        TVUApplication.getPrefs().edit().putString("VOIP_URL", "http://127.0.0.1:9/").commit();
        TvuUtils.useNewRecorder = true;
        return Robolectric.buildActivity(RecorderActivity.class);
    }

    /**
     * Resumes the screen as Android does when the user comes back to it, and waits until its looper thread has handled
     * what onResume sent it (the capture restart, which reads the settings again).
     */
    public static void resume(RecorderActivity recorder) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(recorder);
        // The empty task only waits for what onResume posted to be handled.
        runAfterSent(ReflectionHelpers.getField(recorder, "localHandler"), () -> { });
    }

    /** Runs the task on the screen's looper thread once what it was sent is handled, and waits for it. */
    private static void runAfterSent(Handler looper, Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A post runs after everything this handler already has queued.
        looper.post(() -> {
            task.run();
            done.countDown();
        });
        // After 10 s the wait returns without error, and the task may still run later.
        done.await(10, TimeUnit.SECONDS);
    }

    /**
     * Stops the status timer and the capture (camera, encoders, audio) and lets the voice calls go as a recorder screen's
     * onStop and onDestroy do (which then ends the process): a screen left running would act on later tests.
     */
    public static void release(Activity recorder) {
        EventBusHolder.getInstance().unregisterEventBus(recorder); // as onStop does: the bus serves one screen
        TVUEngine.getInstance().setNativeRVFReceiveListener(null); // the return feed's, gone with the process
        ReflectionHelpers.callInstanceMethod(recorder, "cancelCheckRListTimer");
        TvuUtils.recordMode = 0; // set by the old screen's onResume, gone with the process
        PlaybackState.active = PlaybackState.pipMode = PlaybackState.pipActive = false; // a file and its PIP, gone with the process
        // RecorderActivity is stopped with stopRecord and any other screen with stopRecording;
        // both take the same boolean and int.
        boolean isNew = recorder instanceof RecorderActivity;
        Runnable stop = () -> {
            ReflectionHelpers.callInstanceMethod(recorder, isNew ? "stopRecord" : "stopRecording",
                    ReflectionHelpers.ClassParameter.from(boolean.class, false), ReflectionHelpers.ClassParameter.from(int.class, 8));
            // stopRecord keeps the microphone while a file plays; the process end stops it
            AudioRecorder2 microphone = ReflectionHelpers.getField(recorder, "audioRecorder");
            if (microphone != null) {
                microphone.stop(false);
            }
        };
        // on the screen's looper thread after what it was sent (a capture restart), which then ends as onDestroy ends it
        Handler looper = ReflectionHelpers.getField(recorder, "localHandler");
        // Without a looper thread, the stop runs directly on the test's thread.
        if (looper == null) {
            stop.run();
        } else {
            try {
                runAfterSent(looper, stop);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // quitSafely lets the looper finish what is already due, then ends its thread.
            looper.getLooper().quitSafely();
        }
        VoiceCallManager voice = ReflectionHelpers.getField(recorder, "voiceCallManager");
        // A screen without a voice manager has no calls to let go.
        if (voice == null) {
            return;
        }
        // All calls are hung up first, then the login is registered, unregistered and the dialing
        // released, in that order.
        voice.hangUpAll();
        voice.registerLogin();
        voice.unregisterLogin();
        voice.releaseDialing();
    }
}
