/*
 * Handles the local service's start reply. Only HTTP 200 with a body exactly equal to "0" goes on
 * to the remote step, helper.sendStartRequest with the stored receiver id. Every other outcome
 * posts START_FAIL, carrying the body text or the status code where there is one.
 */
package com.gardario.android.foxshow.rvf;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class StartResponseCallback implements Callback {

    final StartRequestTask requestTask;

    StartResponseCallback(StartRequestTask requestTask) {
        this.requestTask = requestTask;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        requestTask.helper.postEvent(RvfMessageType.RVF_MSG_START_FAIL);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        int code = response.code();
        ResponseBody body = response.body();
        if (code == 200) {
            if (body == null) {
                requestTask.helper.postEvent(RvfMessageType.RVF_MSG_START_FAIL);
            } else {
                String data = body.string();
                // The comparison is exact, with no trimming, so a body such as "0" followed by a
                // newline counts as a failure.
                if (data.equals("0")) {
                    requestTask.helper.sendStartRequest(requestTask.receiverId);
                } else {
                    requestTask.helper.postEvent(RvfMessageType.RVF_MSG_START_FAIL, data);
                }
            }
        } else {
            requestTask.helper.postEvent(RvfMessageType.RVF_MSG_START_FAIL, String.valueOf(code));
        }

    }
}
