/*
 * Handles the local service's stop reply. Only HTTP 200 with a body exactly equal to "0" goes on
 * to helper.sendStopRequest with the stored receiver id. Every other outcome posts STOP_FAIL,
 * carrying the body text or the status code where there is one.
 */
package com.gardario.android.foxshow.rvf;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class StopResponseCallback implements Callback {

    final StopRequestTask requestTask;

    StopResponseCallback(StopRequestTask requestTask) {
        this.requestTask = requestTask;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        requestTask.helper.postEvent(RvfMessageType.RVF_MSG_STOP_FAIL);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        int code = response.code();
        ResponseBody body = response.body();
        if (code == 200) {
            if (body == null) {
                requestTask.helper.postEvent(RvfMessageType.RVF_MSG_STOP_FAIL);
            } else {
                String data = body.string();
                if (data.equals("0")) {
                    requestTask.helper.sendStopRequest(requestTask.receiverId);
                } else {
                    requestTask.helper.postEvent(RvfMessageType.RVF_MSG_STOP_FAIL, data);
                }
            }
        } else {
            requestTask.helper.postEvent(RvfMessageType.RVF_MSG_STOP_FAIL, String.valueOf(code));
        }

    }
}
