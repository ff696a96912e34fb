package com.gardario.android.foxshow.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.component.SelectRView;
import com.gardario.android.foxshow.model.DestinationListBean;
import com.gardario.android.tvutalkshow.R;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J9: the stream dialog lists the fetched destinations, refuses an expired one and keeps the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class StreamDialogTest {
    @After
    public void restoreScreenFlag() {
        TvuUtils.useNewRecorder = false;
    }

    @Test
    public void choosingADestinationSavesItAndGoWaitsForAReceiver() throws Exception {
        TvuUtils.useNewRecorder = true;
        RecorderActivity host = Robolectric.buildActivity(RecorderActivity.class).get();
        StreamManager.getInstance().init(host);
        // What fetchDestinationList stores from the service's answer.
        StreamManager.contentList = new Gson().fromJson("{\"errorCode\":\"0x0\",\"content\":["
                + "{\"name\":\"Old page\",\"type\":\"F\",\"expired\":true,\"sharing\":false},"
                + "{\"name\":\"Channel A\",\"type\":\"Y\",\"expired\":false,\"sharing\":false}]}",
                DestinationListBean.class).getContent();
        new SelectRView(host, null);
        SelectRView.setCurrentR("N/A");

        StreamDialog dialog = new StreamDialog(host);
        dialog.show();
        ExpandableListView list = dialog.findViewById(R.id.stream_content);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        list.expandGroup(1);
        list.performItemClick(null, 2, 0); // "Old page"
        ShadowLooper.idleMainLooper();
        assertEquals(host.getString(R.string.stream_expired_alert), ShadowToast.getTextOfLatestToast());
        assertNull(StreamManager.getInstance().getStreamConfigPrefs().getString("STREAM_CONFIGURATION", null));

        list.performItemClick(null, 3, 0); // "Channel A"
        JSONObject saved = new JSONObject(StreamManager.getInstance().getStreamConfigPrefs()
                .getString("STREAM_CONFIGURATION", null));
        assertEquals("Channel A", saved.getString("name"));
        assertEquals("Y", saved.getString("type"));

        // No receiver chosen yet: Go asks for one and the dialog stays. (ButterKnife's click
        // debouncing is static; a click in an earlier test may have left it closed.)
        java.lang.reflect.Field open = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        open.setAccessible(true);
        open.setBoolean(null, true);
        dialog.findViewById(R.id.go).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(host.getString(R.string.stream_not_selected_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }
}
