/*
 * Fills CallListAdapter with two named groups in insertion order and reads the views it builds. A
 * call row shows its seconds as mm:ss, or as hh:mm:ss from an hour on, once the state is 1. In
 * state 0 it hides the time and shows the connecting image. Add rows are child type 0 and show the
 * mark name followed by the t name in brackets.
 */
package com.gardario.android.foxshow.webrtc;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.gardario.android.tvutalkshow.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Call rows show the call's time once it is up (mm:ss, hh:mm:ss from an hour), the connecting mark before; add rows the name. */
@RunWith(RobolectricTestRunner.class)
public class CallListAdapterTest {
    /**
     * The t name is always "TVU_" plus the mark name; ongoing, state and seconds go straight to
     * their setters.
     */
    private static CallPeer peer(String name, int ongoing, int state, int seconds) {
        CallPeer peer = new CallPeer();
        peer.setMarkName(name);
        peer.setTName("TVU_" + name);
        peer.setOngoing(ongoing);
        peer.setCallState(state);
        peer.setCallCount(seconds);
        return peer;
    }

    @Test
    public void callRowsShowTheirTimeOrConnectingAndAddRowsTheName() {
        Context context = RuntimeEnvironment.getApplication();
        // LinkedHashMap keeps insertion order, which fixes which group and child each index refers
        // to.
        Map<String, CallPeer> ongoing = new LinkedHashMap<>();
        ongoing.put("a", peer("A", 1, 1, 125));
        ongoing.put("b", peer("B", 1, 1, 3725));
        ongoing.put("c", peer("C", 1, 0, 0));
        Map<String, CallPeer> addable = new LinkedHashMap<>();
        addable.put("d", peer("D", 0, 0, 0));
        Map<String, Map<String, CallPeer>> groups = new LinkedHashMap<>();
        groups.put("Ongoing calls", ongoing);
        groups.put("Add more", addable);
        CallListAdapter adapter = new CallListAdapter(context);
        adapter.setData(groups);

        assertEquals(3, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        View first = adapter.getChildView(0, 0, false, null, null);
        assertEquals("A (TVU_A)", ((TextView) first.findViewById(R.id.tv_call_item_peername)).getText().toString());
        // 125 s is 2 * 60 + 5, giving 02:05.
        assertEquals("02:05", ((TextView) first.findViewById(R.id.tv_call_item_time)).getText().toString());
        // Passing first as convertView exercises view reuse. 3725 s is 3600 + 2 * 60 + 5, giving
        // 01:02:05.
        assertEquals("01:02:05", ((TextView) adapter.getChildView(0, 1, false, first, null)
                .findViewById(R.id.tv_call_item_time)).getText().toString());
        View connecting = adapter.getChildView(0, 2, false, null, null);
        // INVISIBLE rather than GONE, so the hidden time still takes its space in the row.
        assertEquals(View.INVISIBLE, connecting.findViewById(R.id.tv_call_item_time).getVisibility());
        assertEquals(View.VISIBLE, connecting.findViewById(R.id.image_view_connecting).getVisibility());
        assertEquals(0, adapter.getChildType(1, 0));
        assertEquals("D (TVU_D)", ((TextView) adapter.getChildView(1, 0, true, null, null)
                .findViewById(R.id.tv_add_item_peername)).getText().toString());
    }
}
