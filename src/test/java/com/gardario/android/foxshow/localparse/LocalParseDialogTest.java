/*
 * Exercises LocalParseDialog, the six-slot source picker, inside Robolectric activities. setUp
 * makes LocalParseManager the context holder and TVUEngine's parse listener, so parse results flow
 * from the engine through the manager onto the event bus, where Screen keeps only error messages
 * for next() to read. Slot state lives as Gson JSON under "source_item_list" in the
 * "source_item_preference" shared preferences. saveSlots writes that state before a dialog is
 * built, and saved() reads back what the dialog persisted. tearDown unregisters the screen from
 * the singleton bus and resets LocalParseUtil, so no parse state carries into the next test.
 */
package com.gardario.android.foxshow.localparse;

import static com.gardario.android.foxshow.model.SourceItemBeanTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.RecorderHost;
import com.gardario.android.foxshow.camera.CameraController;
import com.gardario.android.foxshow.model.SourceItem;
import com.gardario.android.foxshow.model.SourceItemBean;
import com.gardario.android.foxshow.render.FrameRenderManager;
import com.gardario.android.foxshow.util.PlaybackState;
import com.gardario.android.tvutalkshow.R;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The 6-slot source picker (J5/J6) over the engine stand-in, which demuxes media files with libavformat. */
@RunWith(RobolectricTestRunner.class)
public class LocalParseDialogTest {
    /** The recorder screen's part: it shows the dialog's messages. */
    public static class Screen extends Activity {
        /**
         * A BlockingQueue lets messages posted from the parse thread be waited for with a timeout
         * in next().
         */
        final BlockingQueue<String> shown = new LinkedBlockingQueue<>();
        @Subscribe public void onLocalParseMsg(LocalParseEventMsg msg) {
            // Only the LOCAL_PARSE_EVENT_ERROR_MSG constant is kept, compared by identity, so
            // other message kinds never reach next().
            if (msg == LocalParseEventMsg.LOCAL_PARSE_EVENT_ERROR_MSG) shown.add(msg.getMsg());
        }
    }

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Screen screen;
    private LocalParseDialog dialog;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        // EventBusHolder is a singleton, so this registration must be undone in tearDown.
        EventBusHolder.getInstance().registerEventBus(screen);
        LocalParseManager.getInstance().setContext(screen);
        // The engine's parse callbacks go to the manager singleton, which posts the outcome on the
        // bus.
        TVUEngine.getInstance().setNativeParseReceiveListener(LocalParseManager.getInstance());
    }

    @After
    public void tearDown() {
        EventBusHolder.getInstance().unregisterEventBus(screen);
        LocalParseUtil.getInstance().reset();
    }

    /**
     * Idling the main looper after show() lets the dialog finish inflating and attach its adapter
     * before the list is looked up.
     */
    private RecyclerView show() {
        dialog = new LocalParseDialog(screen, R.style.streamDialog);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.findViewById(R.id.multi_source_list);
    }

    /** The list's slot at the position, laid out as the dialog shows it. */
    public static View slot(RecyclerView list, int position) {
        // A RecyclerView makes view holders only after measure and layout; without this fixed
        // 900x600 layout findViewHolderForAdapterPosition returns null and itemView throws.
        list.measure(0, 0);
        list.layout(0, 0, 900, 600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String next() throws InterruptedException {
        // poll returns null after 10 s with nothing shown, which becomes an AssertionError with a
        // readable message.
        String msg = screen.shown.poll(10, TimeUnit.SECONDS);
        if (msg == null) throw new AssertionError("nothing shown");
        return msg;
    }

    private String saved() {
        // The default "" makes every contains check false when nothing has been saved yet.
        return screen.getSharedPreferences("source_item_preference", Context.MODE_PRIVATE).getString("source_item_list", "");
    }

    @Test
    public void emptySlotOpensThePickerAndAnUnsupportedFileIsNotAdded() throws Exception {
        RecyclerView list = show();
        // Six slots exist even with no saved preferences.
        assertEquals(6, list.getAdapter().getItemCount());
        slot(list, 0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);
        assertEquals(3, picker.requestCode);

        // newFile creates an empty file, so despite the .mp4 name it has no parsable content;
        // handlePickedIntent is called directly, skipping the activity-result path.
        File clip = dir.newFile("clip.mp4");
        dialog.handlePickedIntent(new Intent().setData(Uri.fromFile(clip)));
        assertEquals(screen.getString(R.string.local_file_parse_str_nonsupport_type), next());
        assertFalse(saved().contains("clip.mp4"));
    }

    /** The phone's media store holding one video, clip.mp4, as media document video:7 (no thumbnail). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider instance itself; the test
         * sets the file before registering the provider.
         */
        static File clip;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[]{"_id", "_data", "title", "date_added", "_display_name",
                    "mime_type", "duration", "_size", "resolution", "description", "latitude", "longitude"});
            // Thumbnail queries get the empty cursor, so no thumbnail is found; every other query
            // returns one row for id 7 pointing at the copied clip, with resolution 64x48.
            if (!uri.getPath().contains("thumbnails")) {
                row.addRow(new Object[]{7, clip.getPath(), "clip", "1765800000", "clip.mp4", "video/mp4", 1000,
                        clip.length(), "64x48", "", 0.0, 0.0});
            }
            return row;
        }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Waits up to 5 s for the condition, running the main looper meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs 250 rounds of 20 ms, about 5 s, idling the main looper between checks.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aChosenMp4GetsASlotAndPlaysIntoTheEncoderAndPictureInPicture() throws Exception {
        MediaStoreProvider.clip = new File(dir.getRoot(), "clip.mp4");
        // The clip is copied from the test resources so the provider's _data path names a real,
        // readable file.
        Files.copy(getClass().getResourceAsStream("/clip.mp4"), MediaStoreProvider.clip.toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The same provider is registered under both authorities, so the documents URI and any
        // media store lookup it leads to both reach this row.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "com.android.providers.media.documents");
        EventBusHolder.getInstance().unregisterEventBus(screen); // the recorder screen takes the messages
        RecorderActivity recorder = RecorderHost.open();
        // The recorder shows dialog messages in this TextView, so success is awaited there instead
        // of on the bus.
        TextView message = recorder.getMessageView().findViewById(android.R.id.message);
        try {
            recorder.findViewById(R.id.main_bottom_control_menu).findViewById(R.id.externalCamera_imgview).performClick();
            dialog = recorder.getLocalParseDialog();
            RecyclerView list = dialog.findViewById(R.id.multi_source_list);
            slot(list, 0).performClick();
            // The picker's own intent is answered with RESULT_OK and the document URI for video:7,
            // taking the same path through the activity as a real picker reply.
            shadowOf(recorder).receiveResult(shadowOf(recorder).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:7")));
            await(() -> message.getText().toString().equals(recorder.getString(R.string.local_file_parse_str_add_success)));
            assertTrue(saved().contains("clip.mp4"));

            // the file's pictures go to the encoder in the camera's place
            slot(list, 0).performClick();
            // A tap on a filled slot selects it, which the saved JSON shows as "selected":true.
            await(() -> saved().contains("\"selected\":true"));
            long decoded = PlaybackState.decodedFrames;
            // The count must rise by at least two past the snapshot, which shows decoding keeps
            // running and does not just stop after one frame.
            await(() -> PlaybackState.decodedFrames > decoded + 1);
            assertTrue(PlaybackState.active);
            // and into the renderer: its GL thread takes a 64x48 picture and lives on to take the next task
            Object renderer = ReflectionHelpers.getField(FrameRenderManager.getInstance(), "renderer");
            // The renderer is read by reflection, and its videoWidth must reach 64, the clip's
            // width.
            await(() -> ReflectionHelpers.<Integer>getField(renderer, "videoWidth") == 64);
            CountDownLatch next = new CountDownLatch(1);
            // A task queued on the GL thread counts the latch down only if that thread is still
            // alive after taking the picture; otherwise await times out after 5 s and returns
            // false.
            recorder.glSurfaceView.queueEvent(next::countDown);
            assertTrue(next.await(5, TimeUnit.SECONDS));

            // picture-in-picture puts the camera's frames into the file's picture
            dialog.getPipView().performClick();
            // Idling runs the click's posted work before pipMode is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(PlaybackState.pipMode);
            // the screen reopens its camera at half size (on its looper thread); like a phone's, the camera open
            // at each round sends a picture, so the one that the restart opens does too while the clip plays
            await(() -> {
                Camera camera = ReflectionHelpers.getField(CameraController.getInstance(), "camera");
                Size size = CameraController.getInstance().getPreviewSize();
                // Both are null while the camera restarts, so rounds in that gap feed nothing.
                if (camera != null && size != null) {
                    shadowOf(camera).invokePreviewCallback(new byte[size.getWidth() * size.getHeight() * 3 / 2]);
                }
                return PlaybackState.pipActive;
            });
        } finally {
            // Reset and release happen even when an await fails, so playback and the recorder do
            // not leak into other tests.
            LocalParseUtil.getInstance().reset();
            RecorderHost.release(recorder);
        }
    }

    @Test
    public void savedSlotsParseOrEmptyWhenTheirFileIsGone() throws Exception {
        // Only kept.mp4 is created on disk; gone.mp4 is a path that was never written.
        saveSlots(file(12, dir.newFile("kept.mp4").getPath()), file(13, new File(dir.getRoot(), "gone.mp4").getPath()));
        RecyclerView list = show();

        slot(list, 1).performClick();
        // Tapping the slot whose file is missing shows file_not_exist, and after the looper runs
        // that slot is gone from the saved list while the other remains.
        assertEquals(screen.getString(R.string.local_file_parse_str_file_not_exist), next());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved().contains("gone.mp4"));
        assertTrue(saved().contains("kept.mp4"));

        // the parse thread runs the engine, whose error is shown as the screen's message
        slot(list, 0).performClick();
        // kept.mp4 is empty, so the engine rejects it as unsupported, yet the dialog's current
        // item is still set to that file.
        assertEquals(screen.getString(R.string.local_file_parse_str_nonsupport_type), next());
        assertEquals("kept.mp4", new File(dialog.getCurrentItem().getPath()).getName());
    }

    @Test
    public void longPressHighlightsAndTheCheckMarkEmptiesTheSlot() throws Exception {
        saveSlots(file(12, dir.newFile("kept.mp4").getPath()));
        RecyclerView list = show();
        LocalFileListAdapter adapter = (LocalFileListAdapter) list.getAdapter();
        // A long press sets the adapter's selectedPosition to that slot.
        slot(list, 0).performLongClick();
        assertEquals(0, adapter.getSelectedPosition());
        // while highlighted, a tap elsewhere only drops the highlight
        slot(list, 1).performClick();
        // The tap only clears the highlight back to -1 and starts no picker.
        assertEquals(-1, adapter.getSelectedPosition());
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());

        slot(list, 0).performLongClick();
        // The isSelected view inside a highlighted slot empties it; idling lets the removal be
        // saved before the check.
        slot(list, 0).findViewById(R.id.isSelected).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved().contains("kept.mp4"));
    }

    /** The source list's slots as the picker leaves them. */
    public static void saveSlots(SourceItem... slots) {
        // The items are wrapped in a SourceItemBean and written with commit, which writes
        // synchronously, so a dialog built right after reads them.
        SourceItemBean bean = new SourceItemBean();
        bean.setSourceItems(new ArrayList<>(java.util.Arrays.asList(slots)));
        RuntimeEnvironment.getApplication().getSharedPreferences("source_item_preference", Context.MODE_PRIVATE).edit()
                .putString("source_item_list", new Gson().toJson(bean)).commit();
    }
}
