/*
 * Lets FoxShowPresenter depend on the remote operations it needs rather than on Retrofit directly.
 * Each method returns the response envelope as an Observable, and topic and device IDs match the
 * service's path parameters.
 */
package com.gardario.android.foxshow.foxshowcore;

import com.gardario.android.foxshow.model.FoxShowBaseBean;
import com.gardario.android.foxshow.model.FoxShowParticipantDataBean;
import com.gardario.android.foxshow.model.FoxShowSendDataBean;
import com.gardario.android.foxshow.model.FoxShowTopicDataBean;

import io.reactivex.Observable;

import java.util.List;

public interface FoxShowDataSource {

    Observable<FoxShowBaseBean<List<FoxShowTopicDataBean>>> getTopicList();

    Observable<FoxShowBaseBean<FoxShowParticipantDataBean>> callFoxShow(int topicId, FoxShowSendDataBean foxshowReqBody);

    Observable<FoxShowBaseBean<FoxShowParticipantDataBean>> queryInfo(int topicId, int deviceId);

    Observable<FoxShowBaseBean<Object>> deleteDeviceInTopic(int topicId, int deviceId);
}
