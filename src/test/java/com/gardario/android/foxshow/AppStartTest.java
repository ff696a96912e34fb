/*
 * Drives the real start under Robolectric: the manifest's launch intent builds AppStart, the main
 * looper is advanced past its delay, and follow builds whatever it started, asserting its class
 * and remembering its controller. Prefs and granted permissions pick the route: the intro on a
 * first run, the new or old recorder later, and nothing while a restart delay is pending or a
 * permission is refused. The first test also checks that capture and recording work end to end.
 * The After method unhooks every followed screen so that static singletons stay usable.
 */
package com.gardario.android.foxshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.gardario.android.foxshow.camera.CameraController;
import com.gardario.android.foxshow.component.SettingPanelView;

/**
 * The start as Android does it: the launcher from the manifest, permissions granted, each started
 * activity followed to the recorder screen; a PNG of every screen goes to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class AppStartTest {
    /**
     * Tests that grant all of these reach a screen, while the refusal test leaves out CAMERA and
     * both location permissions. The order matters there, because results[0] answers CAMERA.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    private Application app;
    /**
     * Every controller built through follow, so that releaseScreens can undo each of them after
     * the test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RecorderHost.setUpPhone();
    }

    private Intent launcher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        return launch;
    }

    /** Starts the launcher and returns the activity it starts once its delay has passed. */
    private Intent startAppStart(Duration wait) {
        Activity start = Robolectric.buildActivity(AppStart.class, launcher()).setup().get();
        // idleFor moves the paused main looper's clock forward by wait and runs what was posted
        // with a delay in that span, so AppStart's delayed start fires. getNextStartedActivity
        // returns null if nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        return shadowOf(start).getNextStartedActivity();
    }

    /**
     * The screens let go of the event bus and of the voice server (their onDestroy ends the
     * process), so the next test starts clean.
     */
    @After
    public void releaseScreens() {
        for (ActivityController<?> controller : started) {
            EventBusHolder.getInstance().unregisterEventBus(controller.get());
            if (!(controller.get() instanceof AppIntroActivity)) {
                RecorderHost.release(controller.get());
            }
        }
    }

    private <T extends Activity> T follow(Intent intent, Class<T> expected) {
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        started.add(controller);
        T activity = controller.get();
        // Half a second of main-looper time lets the work the screen posts while starting run
        // before the test looks at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a screen not yet laid out still gets a
        // 1x1 image instead of an exception.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first search in child order: the first Button whose text starts with textStart wins,
     * and null comes back when none matches.
     */
    private static Button findButton(View view, String textStart) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(textStart)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), textStart);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void firstRunShowsIntroThenRecorderAndStoresPeerId() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        AppIntroActivity intro = follow(startAppStart(Duration.ofSeconds(1)), AppIntroActivity.class);
        screenshot(intro, "1-intro");
        // By the time the intro is up, a first run must have stored version 15 and generated a
        // peer id of at least four characters.
        assertEquals(15, TVUApplication.getPrefs().getInt("LAST_APP_VERSION", 0));
        assertTrue(TVUApplication.getPrefs().getString("DEVICE_PEER_ID", "").length() >= 4);

        findButton(intro.getWindow().getDecorView(), intro.getString(
                com.gardario.android.tvutalkshow.R.string.app_intro_skip_tip)).performClick();
        RecorderActivity recorder = follow(shadowOf(intro).getNextStartedActivity(), RecorderActivity.class);
        screenshot(recorder, "2-recorder");
        assertCaptureRunsAndRecords(recorder);
    }

    /**
     * The screen's capture runs on the host: the camera is open and previewing, the settings offer its sizes, the
     * screen's looper thread lives and nothing crashed; REC with 10 s of the camera's frames (past the thumbnails taken
     * every 2 s) writes a recording that holds pictures from its start and from its last second.
     */
    private static void assertCaptureRunsAndRecords(RecorderActivity recorder) throws Exception {
        Camera camera = null;
        // Up to 250 rounds of 20 ms, about 5 s. The camera field is read again each round because
        // it stays null until the looper thread opens it.
        for (int i = 0; i < 250 && (camera == null || !shadowOf(camera).isPreviewing()); i++) {
            Thread.sleep(20); // the camera opens on the screen's looper thread, its preview starts on the GL thread
            camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
        }
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals("1080P,720P,480P,", SettingPanelView.getResolution_list()); // what the settings offer
        assertTrue(((Thread) ReflectionHelpers.getField(recorder, "looperThread")).isAlive());
        File dir = new File(TvuUtils.appDirPath);
        assertFalse(new File(dir, "crash_log.txt").exists());

        // This listing is taken before REC, so the recording can be told apart from files already
        // in the app's folder.
        List<String> before = Arrays.asList(dir.list());
        recorder.findViewById(com.gardario.android.tvutalkshow.R.id.buttonRecord).performClick();
        assertEquals(1, TvuUtils.recordState);
        // Width times height times 3/2 is the size of one 4:2:0 preview picture, a full Y plane
        // plus half as much chroma. Filling all of it with one value gives one flat grey.
        byte[] frame = new byte[CameraController.getInstance().getPreviewSize().getWidth()
                * CameraController.getInstance().getPreviewSize().getHeight() * 3 / 2];
        // Ten seconds of wall time, with one picture per round. Each round also gives 33 ms of
        // main-looper time, so posted work keeps pace with the pictures.
        for (long start = System.currentTimeMillis(), now = start; now - start < 10000; now = System.currentTimeMillis()) {
            Arrays.fill(frame, (byte) (now - start < 9000 ? 40 : 200)); // a grey picture, lighter in the last second
            shadowOf(camera).invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            Thread.sleep(20);
        }
        recorder.findViewById(com.gardario.android.tvutalkshow.R.id.buttonRecord).performClick();
        assertTrue(((Thread) ReflectionHelpers.getField(recorder, "looperThread")).isAlive());
        File recording = null;
        for (File file : dir.listFiles()) {
            // A new, non-empty file whose name starts with a digit counts as the recording. If
            // several qualify, the last one listed is taken.
            if (!before.contains(file.getName()) && file.getName().matches("\\d.*") && file.length() > 0) {
                recording = file;
            }
        }
        assertNotNull("no recording written", recording);
        // the pass-through encoder's pictures, stored as they are: long runs of one grey
        Set<Integer> greys = new HashSet<>();
        byte[] chunk = new byte[1 << 16];
        try (InputStream in = new FileInputStream(recording)) {
            // run and last live outside the read loop, so a run of one byte value carries across
            // the 64 KB read boundaries.
            int last = -1;
            int run = 0;
            for (int n; (n = in.read(chunk)) > 0; ) {
                for (int i = 0; i < n; i++) {
                    run = chunk[i] == last ? run + 1 : 1;
                    last = chunk[i];
                    // Testing for equality rather than at least records each value once per run,
                    // at the moment the run reaches 65536 bytes. Shorter repeats never get there,
                    // so only long flat stretches such as stored pictures count.
                    if (run == 1 << 16) {
                        greys.add(last & 0xff);
                    }
                }
            }
        }
        // 40 comes only from pictures of the first 9 s and 200 only from the last second, so
        // finding both proves that pictures from both ends were stored.
        assertTrue("pictures from the start and the end", greys.contains(40) && greys.contains(200));
    }

    @Test
    public void laterRunOpensRecorderOfTheThemeFlag() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Version 15 and a dismissed guide skip the intro, so the launcher goes straight to a
        // recorder.
        TVUApplication.getPrefs().edit().putInt("LAST_APP_VERSION", 15)
                .putBoolean("SHOW_GUIDE_IN_NEW_THEME", false).commit();
        follow(startAppStart(Duration.ofSeconds(1)), RecorderActivity.class);

        Activity start = Robolectric.buildActivity(AppStart.class, launcher()).setup().get();
        // The flag is set after the second AppStart was built but before its delay runs, so the
        // test expects the choice of screen to be made when the delayed start fires.
        TvuUtils.useNewRecorder = false; // the old theme
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        OldRecorderActivity old = follow(shadowOf(start).getNextStartedActivity(), OldRecorderActivity.class);
        screenshot(old, "3-old-recorder");
    }

    @Test
    public void recentRestartDelaysTheRecorder() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // A restart time of now holds the launch back. Nothing is started after 1.5 s, but
        // something is within the next 3 s.
        TVUApplication.getPrefs().edit().putInt("LAST_APP_VERSION", 15)
                .putBoolean("SHOW_GUIDE_IN_NEW_THEME", false)
                .putLong("RESTART_DELAYED_TIME", System.currentTimeMillis()).commit();
        Activity start = Robolectric.buildActivity(AppStart.class, launcher()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(start).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionShowsTheDialogAndStartsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<AppStart> controller = Robolectric.buildActivity(AppStart.class, launcher()).setup();
        AppStart start = controller.get();
        // With CAMERA and location not granted, AppStart asks for permissions, which Robolectric
        // records as a started intent with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(start).getNextStartedActivity().getAction());
        // The zeros read as PERMISSION_GRANTED, so only CAMERA, at results[0], answers denied.
        int[] results = new int[PERMISSIONS.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        start.onRequestPermissionsResult(1, PERMISSIONS, results);
        // Pause and resume happen as when the system's permission screen closes, then a second of
        // looper time passes before the dialog is looked up by its tag.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(start.getFragmentManager().findFragmentByTag("fragment_dialog"));
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
