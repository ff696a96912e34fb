/*
 * Timer task that sends one local start request asynchronously and hands the reply to
 * StartResponseCallback, keeping the helper and receiver id that the callback needs.
 */
package com.gardario.android.foxshow.rvf;

import com.gardario.android.foxshow.util.HttpUtil;

import java.util.TimerTask;

class StartRequestTask extends TimerTask {

    final RvfVideoHelper helper;
    final String url;
    final String receiverId;

    StartRequestTask(RvfVideoHelper helper, String url, String rpeerId) {

        this.helper = helper;
        this.url = url;
        this.receiverId = rpeerId;
    }

    @Override
    public void run() {
        HttpUtil.enqueueGet(url, new StartResponseCallback(this));
    }
}
