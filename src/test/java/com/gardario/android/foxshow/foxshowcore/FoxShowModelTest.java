package com.gardario.android.foxshow.foxshowcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardario.android.foxshow.model.FoxShowBaseBean;
import com.gardario.android.foxshow.model.FoxShowParticipantDataBean;
import com.gardario.android.foxshow.model.FoxShowSendDataBean;
import com.gardario.android.foxshow.model.FoxShowTopicDataBean;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The call-in queue client (J8) against the server stand-in. The client's base URL is fixed in
 * FoxShowApiClient, so the JVM's HTTP proxy setting points its requests at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FoxShowModelTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        server.addTopic("Evening show");
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void joinWaitAndLeaveTheQueue() {
        FoxShowDataSource model = new FoxShowModel();
        FoxShowBaseBean<List<FoxShowTopicDataBean>> topics = model.getTopicList().blockingFirst();
        assertEquals("0", topics.getError());
        int topicId = topics.getData().get(0).getID();

        FoxShowSendDataBean send = new FoxShowSendDataBean();
        send.setDeviceID("00ab12");
        send.setName("Ann");
        send.setMessage("About the bridge");
        FoxShowParticipantDataBean me = model.callFoxShow(topicId, send).blockingFirst().getData();
        assertEquals("InQueue", me.getStatus());
        assertEquals("About the bridge", server.queues.get(topicId).get(0).get("Message"));

        // the studio takes the call
        server.queues.get(topicId).get(0).put("Status", "Working");
        assertEquals("Working", model.queryInfo(topicId, me.getID()).blockingFirst().getData().getStatus());

        assertEquals("0", model.deleteDeviceInTopic(topicId, me.getID()).blockingFirst().getError());
        assertTrue(server.queues.get(topicId).isEmpty());
        // once left, the status query is answered with an error and no participant
        FoxShowBaseBean<FoxShowParticipantDataBean> gone = model.queryInfo(topicId, me.getID()).blockingFirst();
        assertEquals("404", gone.getError());
        assertNull(gone.getData());
    }
}
