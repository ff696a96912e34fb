/*
 * Checks that the singleton SignalMsgProcess queue returns messages in the order addMsg received
 * them, keeping each message's type and content, and returns null once it is empty.
 */
package com.gardario.android.foxshow.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Signalling messages reach the dial thread in the order the socket handlers queued them. */
public class SignalMsgProcessTest {
    @Test
    public void messagesComeOutInOrderThenNothing() {
        // The instance is shared by the whole process, so the test expects it to start empty.
        SignalMsgProcess process = SignalMsgProcess.getInstance();
        process.addMsg(SignalMsgProcess.SignalType.ST_Offer, "{\"from\":\"studio\",\"type\":\"offer\"}");
        process.addMsg(SignalMsgProcess.SignalType.ST_Ice, "{\"from\":\"studio\",\"sdpMLineIndex\":0}");

        SignalMsgProcess.SignalMsg first = process.pollMsg();
        SignalMsgProcess.SignalMsg second = process.pollMsg();

        assertEquals(SignalMsgProcess.SignalType.ST_Offer, first.type);
        assertEquals("{\"from\":\"studio\",\"type\":\"offer\"}", first.content);
        assertEquals(SignalMsgProcess.SignalType.ST_Ice, second.type);
        // An empty queue returns null instead of blocking.
        assertNull(process.pollMsg());
    }
}
