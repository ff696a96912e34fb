package com.gardario.android.foxshow.localparse;

import static com.gardario.android.foxshow.model.SourceItemBeanTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.model.SourceItem;
import com.gardario.android.foxshow.model.SourceItemBean;
import com.gardario.android.tvutalkshow.R;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The 6-slot source picker (J5/J6) over the engine stand-in, which finds every media file unsupported. */
@RunWith(RobolectricTestRunner.class)
public class LocalParseDialogTest {
    /** The recorder screen's part: it shows the dialog's messages. */
    public static class Screen extends Activity {
        final BlockingQueue<String> shown = new LinkedBlockingQueue<>();
        @Subscribe public void onLocalParseMsg(LocalParseEventMsg msg) {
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
        EventBusHolder.getInstance().registerEventBus(screen);
        LocalParseManager.getInstance().setContext(screen);
        TVUEngine.getInstance().setNativeParseReceiveListener(LocalParseManager.getInstance());
    }

    @After
    public void tearDown() {
        EventBusHolder.getInstance().unregisterEventBus(screen);
        LocalParseUtil.getInstance().reset();
    }

    private RecyclerView show() {
        dialog = new LocalParseDialog(screen, R.style.streamDialog);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.findViewById(R.id.multi_source_list);
    }

    private static View slot(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 900, 600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String next() throws InterruptedException {
        String msg = screen.shown.poll(10, TimeUnit.SECONDS);
        if (msg == null) throw new AssertionError("nothing shown");
        return msg;
    }

    private String saved() {
        return screen.getSharedPreferences("source_item_preference", Context.MODE_PRIVATE).getString("source_item_list", "");
    }

    @Test
    public void emptySlotOpensThePickerAndAnUnsupportedFileIsNotAdded() throws Exception {
        RecyclerView list = show();
        assertEquals(6, list.getAdapter().getItemCount());
        slot(list, 0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0]);
        assertEquals(3, picker.requestCode);

        File clip = dir.newFile("clip.mp4");
        dialog.handlePickedIntent(new Intent().setData(Uri.fromFile(clip)));
        assertEquals(screen.getString(R.string.local_file_parse_str_nonsupport_type), next());
        assertFalse(saved().contains("clip.mp4"));
    }

    @Test
    public void savedSlotsParseOrEmptyWhenTheirFileIsGone() throws Exception {
        saveSlots(file(12, dir.newFile("kept.mp4").getPath()), file(13, new File(dir.getRoot(), "gone.mp4").getPath()));
        RecyclerView list = show();

        slot(list, 1).performClick();
        assertEquals(screen.getString(R.string.local_file_parse_str_file_not_exist), next());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved().contains("gone.mp4"));
        assertTrue(saved().contains("kept.mp4"));

        // the parse thread runs the engine, whose error is shown as the screen's message
        slot(list, 0).performClick();
        assertEquals(screen.getString(R.string.local_file_parse_str_nonsupport_type), next());
        assertEquals("kept.mp4", new File(dialog.getCurrentItem().getPath()).getName());
    }

    @Test
    public void longPressHighlightsAndTheCheckMarkEmptiesTheSlot() throws Exception {
        saveSlots(file(12, dir.newFile("kept.mp4").getPath()));
        RecyclerView list = show();
        LocalFileListAdapter adapter = (LocalFileListAdapter) list.getAdapter();
        slot(list, 0).performLongClick();
        assertEquals(0, adapter.getSelectedPosition());
        // while highlighted, a tap elsewhere only drops the highlight
        slot(list, 1).performClick();
        assertEquals(-1, adapter.getSelectedPosition());
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());

        slot(list, 0).performLongClick();
        slot(list, 0).findViewById(R.id.isSelected).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved().contains("kept.mp4"));
    }

    private void saveSlots(SourceItem... slots) {
        SourceItemBean bean = new SourceItemBean();
        bean.setSourceItems(new ArrayList<>(java.util.Arrays.asList(slots)));
        screen.getSharedPreferences("source_item_preference", Context.MODE_PRIVATE).edit()
                .putString("source_item_list", new Gson().toJson(bean)).commit();
    }
}
