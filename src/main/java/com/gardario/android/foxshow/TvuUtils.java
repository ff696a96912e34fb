/*
 * Holds app-wide static flags that screens, encoder and renderer read and write, along with static
 * helpers for files, hashing, codecs, brightness, notifications and the process. An instance is
 * built per screen: the constructor copies the request-signing key and signature from the
 * CONFIGURATION preferences into the static fields and measures the display, so screenWidth and
 * screenHeight are ready before fitSurfaceView runs. The one-permit mutex guards whatever callers
 * bracket between lockMutex or tryLockWithTimeout and unlockMutex. The crash handler and the file
 * helpers all resolve names against appDirPath, and the phone-state listener stores the last data
 * network type for getCallState.
 */
package com.gardario.android.foxshow;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.gardario.android.foxshow.util.Logger;
import com.gardario.android.foxshow.util.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * App-wide state flags and helpers; an instance (one per recorder screen) keeps the screen and
 * surface sizes, the system UI, animations, snapshot sound, crash log and phone-state listener.
 */
public class TvuUtils {
    private static final String TAG = "TvuUtils";

    // files under the app folder (set by AppStart)
    public static String appFolderName = "tvutalkshow";
    /**
     * The derived paths are computed once, when the class initialises, from the initial
     * appFolderName; assigning appFolderName later leaves these three paths unchanged unless they
     * are reassigned as well.
     */
    public static String appDirPath = Environment.getExternalStorageDirectory() + "/" + appFolderName;
    public static String noMediaPath = appDirPath + "/.nomedia";
    public static String cameraImageDirPath = appDirPath + "/external_camera_image";
    // request signing for the app's servers, read from the CONFIGURATION preferences
    public static String appKey = "";
    public static String appSignature = "";
    public static double latitude;
    public static double longitude;

    // screen and source state
    public static boolean useNewRecorder;
    public static boolean isLandscape;
    public static int liveState;
    public static int recordState;
    public static int liveMode;
    public static int recordMode;
    public static int tempCounter;
    public static boolean liveStarted;
    public static boolean useCameraSource = true;
    public static boolean uvcSourceActive;
    public static boolean osmoSourceActive;
    public static boolean externalSourceActive;
    public static boolean switchedToCamera;
    public static boolean switchingSource;
    public static boolean switchingMode;
    public static boolean keepCurrentSource;
    public static boolean noSignal;
    public static boolean rvfStarted;
    public static boolean objectTrackingOn;
    public static boolean panModeChanged;
    public static boolean previewVisible = true;
    public static boolean normalBrightness = true;
    public static boolean alwaysRenderPreview;
    public static boolean cameraPreviewing;
    public static boolean doubleTapLocked;
    public static boolean overlayPinned;
    public static boolean isExiting;
    public static boolean settingsChanged;
    public static boolean keepDjiStatusInfo;
    public static boolean bluetoothAudioActive;
    public static boolean phoneAudioActive;
    public static boolean debugMode;
    public static boolean debugInfoEnabled;
    // beauty filter
    public static boolean beautySupported = true;
    public static boolean beautyOpen;
    public static int beautySmoothLevel;
    public static int beautyWhitenLevel;
    // recording
    public static boolean manualRecording;
    public static boolean recordRestricted;
    public static boolean recordAllowed;
    public static boolean recordingSuspended;
    public static boolean recordingBlocked;
    public static boolean sendPreviewFormat;
    public static boolean skipCaptureSizeMessage;
    public static boolean resolutionChanged;
    public static boolean limitPipResolution;
    // encoder and engine options (CONFIGURATION preferences)
    public static boolean useH265;
    public static boolean recordWithH265;
    public static boolean enableQcomMtkH265;
    public static boolean checkFps = true;
    public static boolean scaleWindow = true;
    public static boolean lowFpsCheckEnabled;
    public static boolean framePaddingEnabled;
    public static boolean keepEncodeTimeBacklog;
    public static boolean reverseRotation;
    // external device frames
    public static boolean blackBorderCropping;
    public static boolean detectBlackBorder;
    public static boolean pauseUvcFrames;
    public static boolean forceUvcFrames;
    public static boolean greenScreenCheckEnabled;
    public static boolean yuvOutputDisabled;
    public static boolean yuvOutputForced;
    public static boolean specialScreenDetected;
    // flags the encoder, renderer and old screen pass between them
    public static boolean switchedBackToCamera;
    public static boolean flagI;
    public static boolean flagJ;
    public static boolean flagK;
    public static boolean qcomMtkHevcEncoderSeen;
    public static boolean hevcEncoderAvailable;
    public static boolean flagS;
    public static boolean flagV;

    /**
     * The window, display and system services of this activity are what the instance methods act
     * on; the constructor's other context argument is used only to read preferences.
     */
    private final Activity activity;
    /**
     * Holds a single permit, so at most one caller is inside at a time; a semaphore is not owned
     * by a thread, so any thread may release it.
     */
    private final Semaphore mutex = new Semaphore(1);
    private MediaPlayer mediaPlayer;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Set only by the phone-state listener; it is null until the first callback and whenever the
     * type is neither NR nor LTE.
     */
    private String networkType;

    /**
     * Real display size in pixels, including the areas behind system bars, refreshed by
     * updateScreenSize.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * The size that fitSurfaceView last gave the view.
     */
    public int surfaceWidth;
    public int surfaceHeight;
    /**
     * The video size last passed to fitSurfaceView, stored even when the view has no layout
     * params.
     */
    public int cameraWidth;
    public int cameraHeight;
    /**
     * The larger of the left and right safe insets of the cutout; it is 0 below API 28, when there
     * is no cutout, or when insets are not yet available.
     */
    public int cutoutSize;
    /**
     * When true, fitSurfaceView always spans the full screen width even if the resulting height
     * runs past the screen.
     */
    public boolean fitWidth = true;

    /**
     * Loading appKey and appSignature here overwrites the static values each time any instance is
     * built; updateScreenSize needs activity's window, so activity must not be null.
     */
    public TvuUtils(Activity context, Activity activity) {
        this.activity = activity;
        SharedPreferences config = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        appKey = config.getString("APP_KEY", "");
        appSignature = config.getString("APP_SIGNATURE", "");
        updateScreenSize();
    }

    public void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the full panel, including status and navigation bar areas, unlike
        // getMetrics.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Reset first so that a cutout value from an earlier call does not survive when no cutout
        // is found now.
        cutoutSize = 0;
        if (Build.VERSION.SDK_INT >= 28) {
            // Root insets are null until the decor view is attached, so an early call leaves
            // cutoutSize at 0; calling again after layout picks the cutout up.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                cutoutSize = Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
            }
        }
    }

    public void hideSystemUi() {
        // Lays content out behind the status and navigation bars and hides both; with
        // IMMERSIVE_STICKY a swipe shows them briefly and they hide again without the flags being
        // set again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Sizes the view to the video's aspect: across the whole screen width when fitWidth is set,
     * otherwise inside the screen.
     */
    public void fitSurfaceView(View view, int videoWidth, int videoHeight) {
        // A zero or negative video size would divide by zero below, so the call returns with
        // nothing changed.
        if (view == null || videoWidth <= 0 || videoHeight <= 0) return;
        cameraWidth = videoWidth;
        cameraHeight = videoHeight;
        int width = screenWidth;
        // Height for the full screen width, with the product computed as long so it cannot
        // overflow int; for example, a 1080-wide screen and a 1920x1080 video give 1080*1080/1920
        // = 607.
        int height = (int) ((long) screenWidth * videoHeight / videoWidth);
        // Only without fitWidth is an overflowing height clamped; for example, a 2340x1080 screen
        // and 1920x1080 video give height 1316 > 1080, so height becomes 1080 and width
        // 1080*1920/1080 = 1920.
        if (!fitWidth && height > screenHeight) {
            height = screenHeight;
            width = (int) ((long) screenHeight * videoWidth / videoHeight);
        }
        surfaceWidth = width;
        surfaceHeight = height;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Params are null before the view has been added to a layout; the surface sizes are still
        // recorded for later reads.
        if (params != null) {
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Offsets are fractions of the view's own size, so a Y move from -1 to 0 slides in from one
     * view height above. Visibility changes at once, before the 300 ms animation runs.
     */
    private void slide(final View view, float fromX, float toX, float fromY, float toY, final boolean show) {
        if (view == null) return;
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
                Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(300);
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        view.startAnimation(animation);
    }

    public void animateTopEnter(View view) {
        // Slides down from one view height above into place and shows the view.
        slide(view, 0, 0, -1, 0, true);
    }

    public void animateTopExit(View view) {
        // Slides up by the view's own height and hides it.
        slide(view, 0, 0, 0, -1, false);
    }

    public void animateShowBar(View view) {
        // Rises from one view height below into place.
        slide(view, 0, 0, 1, 0, true);
    }

    public void animateBottomExit(View view) {
        // Drops by the view's own height and hides it.
        slide(view, 0, 0, 0, 1, false);
    }

    public void animateShowOverlay(View view) {
        // Enters from one view width to the right.
        slide(view, 1, 0, 0, 0, true);
    }

    public void animateRightSlideOut(View view) {
        // Leaves to the right by the view's width and hides it.
        slide(view, 0, 1, 0, 0, false);
    }

    /**
     * Local date and time for file names, e.g. 20240131_235959.
     */
    public String getCurrentDateTimeString() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII in file names.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public void addToGallery(String path) {
        // With null MIME types the scanner infers the type from the file extension; there is no
        // completion callback.
        MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
    }

    public void lockMutex() {
        // Blocks until the permit is free and ignores interrupts while waiting.
        mutex.acquireUninterruptibly();
    }

    public boolean tryLockWithTimeout(long timeoutMs) {
        try {
            // Returns false on timeout; an interrupt during the wait is also reported as false and
            // is not re-raised.
            return mutex.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    public void unlockMutex() {
        // Releases only when the permit is taken, so an extra unlock cannot push the count above
        // one; it does not check which caller holds the lock.
        if (mutex.availablePermits() == 0) mutex.release();
    }

    /**
     * Plays the shutter sound of a snapshot.
     */
    public void takePicture() {
        // Created on the first snapshot; MediaPlayer.create returns null when the sound cannot be
        // prepared, in which case nothing plays and creation is tried again on the next snapshot.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(activity, Uri.fromFile(new File("/system/media/audio/ui/camera_click.ogg")));
        }
        if (mediaPlayer != null) {
            // Rewinding first makes each snapshot replay the click from its start, even if the
            // previous one is still playing.
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            // Nulls the field after release so that the next takePicture builds a fresh player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void installCrashHandler() {
        // The handler that was installed before is captured so that it can still run after the log
        // is written.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                // The entry is a millisecond timestamp and thread name followed by the stack
                // trace; writeFileContent truncates, so crash_log.txt holds only the latest crash.
                writeCrashLog(formatTimestamp(System.currentTimeMillis()) + " " + thread.getName() + "\n" + trace, "crash_log.txt");
                // Passing the crash on lets the platform's own crash handling run after the log is
                // written.
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
    }

    public void writeCrashLog(String content, String fileName) {
        writeFileContent(fileName, content);
    }

    public void startPhoneStateListener() {
        telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onDataConnectionStateChanged(int state, int type) {
                // Only NR and LTE are named; any other type resets the value to null.
                networkType = type == TelephonyManager.NETWORK_TYPE_NR ? "5G"
                        : type == TelephonyManager.NETWORK_TYPE_LTE ? "4G" : null;
            }
        };
        // LISTEN_DATA_CONNECTION_STATE delivers the network type together with each change in data
        // connection state.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    public void stopPhoneStateListener() {
        if (telephonyManager != null && phoneStateListener != null) {
            // LISTEN_NONE unregisters the listener from the telephony service.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = null;
    }

    /**
     * The mobile network generation ("4G", "5G") the phone-state listener saw last, or null.
     */
    public String getCallState() {
        return networkType;
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Makes the folder under external storage and returns its path, or "" when it can't be made.
     */
    public static String createExternalDirectory(String folderName) {
        // mkdirs also creates missing parent folders; a path that already exists is returned as it
        // is, whatever kind of entry it is.
        File dir = new File(getExternalStoragePath(), folderName);
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error(TAG, "createExternalDirectory failed: " + dir);
            return "";
        }
        return dir.getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        // A null path counts as not existing, rather than throwing.
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        // Returns false for null, for a missing file, and for a folder that is not empty.
        return path != null && new File(path).delete();
    }

    /**
     * Content of a file in the app folder without surrounding white space, "" when unreadable.
     */
    public static String readFileContent(String fileName) {
        try {
            // Names resolve inside appDirPath; the bytes are decoded as UTF-8 and trimmed, so a
            // trailing newline is not part of the value.
            return new String(Files.readAllBytes(new File(appDirPath, fileName).toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    public static boolean writeFileContent(String fileName, String content) {
        // The stream opens without append, so any earlier content is replaced; if appDirPath is
        // missing the open fails, and the method logs the error and returns false.
        try (FileOutputStream out = new FileOutputStream(new File(appDirPath, fileName))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.error(TAG, "writeFileContent " + fileName + ": " + e.getMessage());
            return false;
        }
    }

    public static String hashString(String algorithm, String text) {
        try {
            // Each byte becomes two lowercase hex digits (a negative byte such as -1 gives ff), so
            // SHA-512 yields 128 characters and MD5 yields 32.
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is raised as an unchecked IllegalArgumentException, so
            // callers need no checked handling.
            throw new IllegalArgumentException(e);
        }
    }

    public static String sha512Hex(String text) {
        return hashString("SHA-512", text);
    }

    public static String encodePassword(String password) {
        return hashString("MD5", password);
    }

    /**
     * The engine's error codes read as their hex digits, so 0x80060018 gives 80060018.
     */
    public static long parseHexSuffix(long code) {
        try {
            // A code whose hex form contains letters, such as 0x8006001A, fails to parse as
            // decimal and comes back unchanged as the numeric code.
            return Long.parseLong(Long.toHexString(code));
        } catch (NumberFormatException e) {
            return code;
        }
    }

    /**
     * A peer id without its "0x" prefix.
     */
    public static String normalizeHex(String hex) {
        // Strips one leading prefix in either case; null and unprefixed strings are returned
        // unchanged.
        return hex != null && (hex.startsWith("0x") || hex.startsWith("0X")) ? hex.substring(2) : hex;
    }

    public static boolean isValidEmail(String email) {
        // Null counts as invalid; the whole string must match the platform's email pattern.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String formatTimestamp(long timeMillis) {
        // Millisecond precision with a fixed locale; the crash log uses it for its header line.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis));
    }

    public static String[] splitNonEmpty(String text, String separator) {
        List<String> parts = new ArrayList<>();
        // The separator is quoted so that regex characters match literally; empty pieces from
        // repeated, leading or trailing separators are dropped, so "a,,b," split on "," gives [a,
        // b].
        for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts.toArray(new String[0]);
    }

    /**
     * The string value of key in a JSON object, "" when absent or not JSON.
     */
    public static String getJsonValue(String json, String key) {
        try {
            // optString returns "" for a missing key and turns a non-string value into its text,
            // so a number 5 comes back as "5".
            return new JSONObject(json).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    public static String getStackTraceString(Thread thread) {
        StringBuilder trace = new StringBuilder();
        // Each frame becomes "\n\tat " plus the frame, so the result starts with a newline and
        // matches the layout of printed stack traces.
        for (StackTraceElement element : thread.getStackTrace()) trace.append("\n\tat ").append(element);
        return trace.toString();
    }

    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only the interface named wlan0 with a readable hardware address is used; all
                // others are skipped.
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) continue;
                StringBuilder text = new StringBuilder();
                // Each byte becomes two uppercase hex digits followed by a colon; the final colon
                // is cut off after the loop.
                for (byte b : mac) text.append(String.format("%02X:", b));
                if (text.length() > 0) text.setLength(text.length() - 1);
                return text.toString();
            }
        } catch (Exception e) {
            Logger.error(TAG, "getMacAddress: " + e.getMessage());
        }
        // Reached when wlan0 is missing or has no address, or when listing the interfaces throws.
        return "";
    }

    /**
     * Fixes a decoder's output to a packed frame of width x height: row stride and slice height
     * padding are dropped. Planar output stays planar, semi-planar stays semi-planar.
     */
    public static byte[] fixYuvLayout(byte[] data, int width, int height, MediaCodec codec) {
        // The format is read from the codec at call time, so it reflects the latest output format
        // change.
        MediaFormat format = codec.getOutputFormat();
        // Stride is never taken as less than width, because the row copies below read width bytes
        // per row.
        int stride = format.containsKey("stride") ? Math.max(width, format.getInteger("stride")) : width;
        int sliceHeight = format.containsKey("slice-height") ? format.getInteger("slice-height") : 0;
        // A missing or too-small slice height is estimated from the buffer as stride*rows*1.5
        // bytes and never set below height; for example, width 1280, stride 1280 and 1413120 bytes
        // give 1413120*2/3/1280 = 736 rows for a 720-row frame.
        if (sliceHeight < height) sliceHeight = Math.max(height, data.length * 2 / 3 / stride);
        // When there is no padding, the input array itself is returned without any copy.
        if (stride == width && sliceHeight == height) return data;
        // Planar is chosen only when the color format is explicitly YUV420Planar; any other value,
        // or a missing key, is handled as semi-planar.
        boolean planar = format.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                && format.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        // A packed 4:2:0 frame: width*height luma bytes followed by half that much chroma.
        byte[] out = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            // Copies each luma row's first width bytes and skips the padding at the end of the
            // stride.
            System.arraycopy(data, row * stride, out, row * width, width);
        }
        // Source chroma begins after the padded luma plane of stride*sliceHeight bytes; in the
        // output it begins right after width*height bytes.
        int src = stride * sliceHeight;
        int dst = width * height;
        if (planar) {
            for (int plane = 0; plane < 2; plane++) {
                for (int row = 0; row < height / 2; row++) {
                    // In planar output each chroma row is half the stride in the source and half
                    // the width in the output.
                    System.arraycopy(data, src + row * (stride / 2), out, dst + row * (width / 2), width / 2);
                }
                // The second plane begins after (stride/2)*(sliceHeight/2) source bytes; for
                // example, stride 1280 and slice height 736 give 640*368 = 235520.
                src += (stride / 2) * (sliceHeight / 2);
                dst += (width / 2) * (height / 2);
            }
        } else {
            for (int row = 0; row < height / 2; row++) {
                // Semi-planar chroma is height/2 rows of interleaved pairs, each row width bytes
                // wide, read at the full stride.
                System.arraycopy(data, src + row * stride, out, dst + row * width, width);
            }
        }
        return out;
    }

    public static MediaCodec createEncoderByType(String mimeType) {
        try {
            // Only IOException becomes a null result, so callers must check for null; other
            // exceptions from MediaCodec propagate.
            return MediaCodec.createEncoderByType(mimeType);
        } catch (IOException e) {
            Logger.error(TAG, "createEncoderByType " + mimeType + ": " + e.getMessage());
            return null;
        }
    }

    public static MediaCodec createEncoderByName(String name) {
        try {
            // Returns null when the named codec cannot be created, after logging the name.
            return MediaCodec.createByCodecName(name);
        } catch (IOException e) {
            Logger.error(TAG, "createEncoderByName " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Sets the window brightness, 0..255.
     */
    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Maps the 0..255 scale onto the window's 0..1 range; for example, 128 gives about 0.5.
        params.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(params);
    }

    public static void restoreScreenBrightness(Activity activity) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE drops the window override, so the system brightness setting
        // applies again.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.getWindow().setAttributes(params);
    }

    public static void dimScreenBrightness(Activity activity) {
        // 1/255, about 0.004, puts the window near its dimmest without reaching zero.
        setScreenBrightness(activity, 1);
    }

    /**
     * Posts a notification that opens the app.
     */
    public static void sendNotification(Context context, int id, int icon, String title, String text) {
        // The notification id doubles as the request code, so each id keeps its own pending
        // intent; FLAG_UPDATE_CURRENT refreshes the extras of an intent that already exists.
        PendingIntent intent = PendingIntent.getActivity(context, id, NotificationHelper.getLaunchIntent(context, true),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Always uses high importance, with no custom sound and no expanded text.
        showChannelNotification(context, id, icon, title, text, intent, NotificationManager.IMPORTANCE_HIGH, null, false);
    }

    /**
     * Posts notification id on its own channel "TVUNotification_id".
     */
    public static void showChannelNotification(Context context, int id, int icon, String title, String text,
                                               PendingIntent intent, int importance, Uri sound, boolean bigText) {
        NotificationHelper.showNotificationWithId(context, intent, title, text, id, icon, importance, bigText, sound);
    }

    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, matched by fully qualified class name;
        // since Android 8 this list covers only the app's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) return true;
        }
        return false;
    }

    public static void killAppProcess(int pid) {
        Process.killProcess(pid);
    }

    /**
     * Starts the app again half a second after this process ends.
     */
    public static void restartApp(Context context) {
        // CLEAR_TASK makes the relaunch start from a fresh task rather than resume the old stack.
        Intent launch = NotificationHelper.getLaunchIntent(context, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake a sleeping device; it fires 500 ms after the current
        // wall-clock time.
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 500, intent);
        // Kills the current process at once, so code after this call in the caller does not get to
        // run.
        killAppProcess(Process.myPid());
    }

    public static WebView findWebView(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only direct children are searched; a WebView nested deeper is not found and null is
            // returned.
            if (layout.getChildAt(i) instanceof WebView) return (WebView) layout.getChildAt(i);
        }
        return null;
    }

    public static void clearWebCookies(Context context) {
        // With a null callback the removal runs asynchronously; flush then writes the cookie store
        // to storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    public static void enableWebViewDebugging(Context context) {
        // Remote WebView debugging is switched on exactly when the app is built debuggable and
        // switched off otherwise.
        WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
}
