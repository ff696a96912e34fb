/*
 * Implements the data source by forwarding each call to the singleton client's API service, which
 * the constructor fetches once. Only callFoxShow adds behaviour, logging its arguments first. The
 * Observables are returned untouched, so the caller chooses the threads, and the request is sent
 * when the caller subscribes.
 */
package com.gardario.android.foxshow.foxshowcore;

import android.util.Log;

import com.gardario.android.foxshow.model.FoxShowBaseBean;
import com.gardario.android.foxshow.model.FoxShowParticipantDataBean;
import com.gardario.android.foxshow.model.FoxShowSendDataBean;
import com.gardario.android.foxshow.model.FoxShowTopicDataBean;

import io.reactivex.Observable;

import java.util.List;

public class FoxShowModel implements FoxShowDataSource {

    private FoxShowApiService apiService;

    public FoxShowModel() {
        apiService = FoxShowApiClient.getInstance().getApiService();
    }

    @Override
    public Observable<FoxShowBaseBean<FoxShowParticipantDataBean>> callFoxShow(int topicId, FoxShowSendDataBean sendData) {
        // Calls sendData.toString(), so a null body throws NullPointerException here before any
        // request is built.
        Log.d("FoxShowModel", "callFoxShow: " + topicId + ",  " + sendData.toString());
        return apiService.callFoxShow(topicId, sendData);
    }

    @Override
    public Observable<FoxShowBaseBean<Object>> deleteDeviceInTopic(int topicId, int deviceId) {
        return apiService.deleteDeviceInTopic(topicId, deviceId);
    }

    @Override
    public Observable<FoxShowBaseBean<List<FoxShowTopicDataBean>>> getTopicList() {
        return apiService.getTopicList();
    }

    @Override
    public Observable<FoxShowBaseBean<FoxShowParticipantDataBean>> queryInfo(int topicId, int deviceId) {
        return apiService.queryInfo(topicId, deviceId);
    }
}
