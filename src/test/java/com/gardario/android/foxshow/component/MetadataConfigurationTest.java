/*
 * Walks the metadata editor from start to finish. The screen is opened by its intent action, items
 * are added through the add dialog, an illegal name and an existing name are refused with toasts,
 * a long press edits a row's content, a row's delete button removes an item, and the save menu
 * item finishes the screen. MetaDataXmlHelper then builds the recording XML, which must carry the
 * edited item and the title in the expected order.
 */
package com.gardario.android.foxshow.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.gardario.android.foxshow.MetaDataXmlHelper;
import com.gardario.android.foxshow.chat.TSBCustomChatGroupUser;
import com.gardario.android.tvutalkshow.R;

import app.chat.engine.ChatEngine;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J4: the metadata editor adds, edits and removes items, and the recording's XML carries them. */
@RunWith(RobolectricTestRunner.class)
public class MetadataConfigurationTest {
    private MetadataConfiguration screen;

    /**
     * Polls up to 100 times, 20 ms apart, for about two seconds, idling the main looper each round
     * so work posted back from other threads runs. The final assertion turns a timeout into a
     * failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A null name means an edit dialog is already open after a long press, so only the content
     * field is filled. Otherwise onAddItem opens a new add dialog.
     */
    private void enter(String name, String content) {
        if (name != null) {
            screen.onAddItem(screen.findViewById(R.id.swipe_list_view));
        }
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.et_item_name)).setText(name);
        }
        ((EditText) dialog.findViewById(R.id.et_item_content)).setText(content);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void itemsEditedOnTheScreenAreWrittenIntoTheRecordingsXml() throws Exception {
        // The recorder's ChatEngine keeps the metadata store; the settings panel opens the screen by action.
        ChatEngine.chatGroupUser = new TSBCustomChatGroupUser.DatabaseHelper(RuntimeEnvironment.getApplication());
        Intent open = new Intent("android.intent.action.METADATA");
        // The action must resolve to MetadataConfiguration in the manifest, which is how the
        // settings panel reaches it.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0);
        assertEquals(MetadataConfiguration.class.getName(), target.activityInfo.name);
        screen = Robolectric.buildActivity(MetadataConfiguration.class, open).setup().get();
        ListView list = screen.findViewById(R.id.swipe_list_view);
        ShadowLooper.idleMainLooper();

        enter("Camera", "A");
        enter("Reporter", "Kim");
        // The name "xmlTag" is refused as illegal, and nothing is added.
        enter("xmlTag", "x");
        assertEquals(screen.getString(R.string.metadata_item_illegal), ShadowToast.getTextOfLatestToast());
        // The name "Title" is refused as already existing, even though no dialog added it, so the
        // list keeps its two items.
        enter("Title", "t");
        assertEquals(screen.getString(R.string.metadata_is_existed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());

        // A long press edits the row's content; its name stays.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowLooper.idleMainLooper();
        // In the edit dialog the name field is disabled, so only the content can change.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_item_name).isEnabled());
        // Row 0's content changes from "A" to "B", which is what the XML must show.
        enter(null, "B");
        // The row's delete button removes "Reporter".
        list.getAdapter().getView(1, null, new FrameLayout(screen)).findViewById(R.id.delete_metadata_item).performClick();
        ((EditText) screen.findViewById(R.id.et_item_title)).setText("Evening news");

        // Saving finishes the screen asynchronously, hence the wait on isFinishing.
        shadowOf(screen).clickMenuItem(R.id.set_metadata);
        waitFor(screen::isFinishing);

        // The helper is a singleton, so it reads the metadata that the screen just saved.
        MetaDataXmlHelper helper = MetaDataXmlHelper.getInstance();
        // These per-recording fields are filled so that buildMetaDataXml has everything besides
        // the metadata items.
        helper.setFileName("clip.mp4");
        helper.setDuration("12(s)");
        helper.setTime("2026-12-15 14:00:00");
        String xml = helper.buildMetaDataXml();
        assertTrue(xml, xml.contains("<Camera>B</Camera>"));
        assertTrue(xml, xml.contains("<Title>Evening news</Title>"));
        // The deleted "Reporter" item must be absent entirely.
        assertFalse(xml, xml.contains("Reporter"));
        // The custom items are expected between the Time and Location elements.
        assertTrue(xml, xml.indexOf("<Time>") < xml.indexOf("<Camera>") && xml.indexOf("<Camera>") < xml.indexOf("<Location>"));
    }
}
