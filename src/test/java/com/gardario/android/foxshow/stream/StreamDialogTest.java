/*
 * Exercises StreamDialog on a recorder host with no network. setUp fills StreamManager's shared
 * destination list from a parsed service answer, sets the receiver choice to N/A, shows the dialog
 * and expands destination group 1. Tests click rows and buttons, then read the saved choice back
 * as the STREAM_CONFIGURATION JSON string in the manager's preferences. StreamManager.contentList
 * and TvuUtils.useNewRecorder are static, so setUp writes both and the After method puts the flag
 * back.
 */
package com.gardario.android.foxshow.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.model.DestinationListBean;
import com.gardario.android.tvutalkshow.R;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J9: the stream dialog lists the fetched destinations, refuses an expired one and keeps the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class StreamDialogTest {
    private RecorderActivity host;
    private StreamDialog dialog;
    private ExpandableListView list;

    @Before
    public void setUp() {
        TvuUtils.useNewRecorder = true;
        // The activity is only built, not taken through create or resume, and serves as the
        // dialog's context and host.
        host = Robolectric.buildActivity(RecorderActivity.class).get();
        StreamManager.getInstance().init(host);
        // What fetchDestinationList stores from the service's answer.
        StreamManager.contentList = new Gson().fromJson("{\"errorCode\":\"0x0\",\"content\":["
                + "{\"name\":\"Old page\",\"type\":\"F\",\"expired\":true,\"sharing\":false},"
                + "{\"name\":\"Channel A\",\"type\":\"Y\",\"expired\":false,\"sharing\":false},"
                + "{\"name\":\"Page B\",\"type\":\"F\",\"expired\":false,\"sharing\":false}]}",
                DestinationListBean.class).getContent();
        new SelectRView(host, null);
        // N/A stands for no receiver chosen, which is why Go refuses in the first test.
        SelectRView.setCurrentR("N/A");
        dialog = new StreamDialog(host);
        dialog.show();
        list = dialog.findViewById(R.id.stream_content);
        // With group 0 collapsed and group 1 open, flat list positions 0 and 1 are the two group
        // headers, and 2, 3 and 4 are Old page, Channel A and Page B.
        list.expandGroup(1);
    }

    @After
    public void restoreScreenFlag() {
        TvuUtils.useNewRecorder = false;
    }

    private JSONObject saved() throws Exception {
        // Throws when nothing has been saved, so it is only called after a choice is expected to
        // be stored.
        return new JSONObject(StreamManager.getInstance().getStreamConfigPrefs().getString("STREAM_CONFIGURATION", null));
    }

    /** ButterKnife's click debouncing is static; a click in an earlier test may have left it closed. */
    private static void click(View view) throws Exception {
        java.lang.reflect.Field open = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        open.setAccessible(true);
        open.setBoolean(null, true);
        view.performClick();
        // Idling the main looper runs work the click posted, such as a toast, before the caller
        // checks it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void choosingADestinationSavesItAndGoWaitsForAReceiver() throws Exception {
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(1));
        // Old page is expired, so the click shows the expired alert and stores nothing.
        list.performItemClick(null, 2, 0); // "Old page"
        ShadowLooper.idleMainLooper();
        assertEquals(host.getString(R.string.stream_expired_alert), ShadowToast.getTextOfLatestToast());
        assertNull(StreamManager.getInstance().getStreamConfigPrefs().getString("STREAM_CONFIGURATION", null));

        // Channel A is live, and the click saves its name and type at once, with no looper idle
        // needed.
        list.performItemClick(null, 3, 0); // "Channel A"
        assertEquals("Channel A", saved().getString("name"));
        assertEquals("Y", saved().getString("type"));

        // No receiver chosen yet: Go asks for one and the dialog stays.
        click(dialog.findViewById(R.id.go));
        // Go is refused because the receiver choice is still N/A from setUp.
        assertEquals(host.getString(R.string.stream_not_selected_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pageDestinationOpensItsSettingsWhichApplySaves() throws Exception {
        // Choosing the type F destination saves it with privacy EVERYONE and opens its settings
        // panel, whose title field becomes visible.
        list.performItemClick(null, 4, 0); // "Page B"
        assertEquals("EVERYONE", saved().getString("privacy"));
        View title = dialog.findViewById(R.id.video_title);
        assertTrue(title.isShown());

        ((EditText) title).setText("Evening news");
        // share_self sets privacy to SELF and Continuous sets streamType to AMBIENT, while the
        // post target stays timeline.
        dialog.findViewById(R.id.share_self).performClick();
        dialog.findViewById(R.id.Continuous).performClick();
        // Apply writes the edited settings into the saved configuration and returns the dialog to
        // the destination list.
        click(dialog.findViewById(R.id.btn_setting_apply));

        JSONObject config = saved();
        assertEquals("Page B", config.getString("name"));
        assertEquals("Evening news", config.getString("title"));
        assertEquals("SELF", config.getString("privacy"));
        assertEquals("AMBIENT", config.getString("streamType"));
        assertEquals("timeline", config.getString("post"));
        assertTrue(dialog.findViewById(R.id.stream_content).isShown());
    }
}
