/*
 * Background thread that looks for a receiver able to go live. For each id in rIds it looks up a
 * name, asks MediaMindController to start a live session at that receiver's address, and waits
 * about ten seconds for another thread to report a nonzero liveStatus. Progress goes out on the
 * event bus: a ready signal at start, the receiver name while waiting, a found signal on success,
 * and a failure message once every id has been tried. setRIds must be called before start, and
 * setLiveStatus is how the result is reported in.
 */
package com.gardario.android.foxshow.mediaMind;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.gardario.android.engine.TVUEngine;
import com.gardario.android.foxshow.EventBusHolder;
import com.gardario.android.foxshow.util.Logger;

import org.greenrobot.eventbus.EventBus;

public class RLiveStatusChecker extends Thread {

    /**
     * Zero means no answer yet; any other value set from another thread ends the search as a
     * success.
     */
    private int liveStatus = 0;
    private String[] rIds;
    /**
     * Counts one-second waits for the current receiver and is reset to zero when it reaches ten.
     */
    private int retryCount = 0;

    /**
     * True while a receiver is being waited on, but it is set only when an event bus exists.
     */
    private boolean searching = false;

    public void setLiveStatus(int liveStatus) {
        this.liveStatus = liveStatus;
    }

    public void setRIds(String[] rIds) {
        this.rIds = rIds;
    }

    public RLiveStatusChecker(@NonNull String name) {
        super(name);
    }

    public boolean isSearching() {
        return searching;
    }

    @Override
    public void run() {
        super.run();
        // One message object is reused for both the name post and the failure post.
        MediaMindEventMsg msg = new MediaMindEventMsg();
        EventBus eventBus = EventBusHolder.getInstance().getEventBus();
        if (eventBus != null) {
            eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_CHECK_R_LIVE_STATUS_READY);
        }
        for (String r_id : rIds) {
            Logger.error("CheckRThread", "onReceive: r= " + r_id);
            String rName = TVUEngine.getInstance().native_get_R_name(r_id);
            Logger.error("CheckRThread", "onReceive: rName =" + rName + "--");
            // Ids whose name comes back empty are skipped without any wait.
            if (!TextUtils.isEmpty(rName)) {
                String url = "http://" + TVUEngine.getInstance().getLiveAddressByRName(rName) + "/V3/CoreOperation.ashx";
                Logger.error("CheckRThread", "run: url = " + url);
                MediaMindController.getInstance().startLive(url);
                if (eventBus != null) {
                    searching = true;
                    msg.setType(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_TRANSLATE_R_NAME);
                    msg.setText(rName);
                    eventBus.post(msg);
                }
                // Polls once a second; an interrupted sleep does not count toward the ten retries,
                // so interrupts lengthen the wait rather than end it.
                while (true) {
                    Logger.error("CheckRThread", "run: mLiveStatus = " + liveStatus);
                    if (liveStatus != 0) {/* 0为初始值，在收到liveStatus变化后才有后续。*/
                        Logger.error("CheckRThread", "onReceive:find receiver and live success receive name is = " + rName + "r_id = " + r_id);
                        searching = false;
                        if (eventBus != null) {
                            eventBus.post(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_CHECK_R_LIVE_STATUS_FIND_USEFUL_R);
                        }
                        return;
                    }

                    try {
                        Thread.sleep(1000);
                        retryCount++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After ten counted sleeps the loop breaks and the next id is tried.
                    if (retryCount >= 10) {
                        retryCount = 0;
                        break;
                    }
                }
            }
        }
        // No useful receiver found: report the last receiver id.
        Logger.error("CheckRThread", "run: not find useful receiver ");
        if (eventBus != null) {
            msg.setType(MediaMindEventBusMsgType.MEDIA_MIND_MSG_TYPE_GET_RECEIVER_NAME_FAIL);
            // rIds must be non-empty here, since its last element is read.
            msg.setText(rIds[rIds.length - 1]);
            eventBus.post(msg);
        }
        searching = false;
    }
}
