/*
 * Declares the REST endpoints as Retrofit methods, resolved against the client's base URL, for
 * listing topics, joining a topic as a participant, reading participants and removing a
 * participant. The int arguments fill the path placeholders, and Gson serializes the join body.
 * Each method returns an Observable of the FoxShowBaseBean envelope, and the HTTP request is made
 * only when that Observable is subscribed.
 */
package com.gardario.android.foxshow.foxshowcore;

import com.gardario.android.foxshow.model.FoxShowBaseBean;
import com.gardario.android.foxshow.model.FoxShowParticipantDataBean;
import com.gardario.android.foxshow.model.FoxShowSendDataBean;
import com.gardario.android.foxshow.model.FoxShowTopicDataBean;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FoxShowApiService {

    @GET("topic")
    Observable<FoxShowBaseBean<List<FoxShowTopicDataBean>>> getTopicList();

    @POST("topic/{topicId}/participant")
    Observable<FoxShowBaseBean<FoxShowParticipantDataBean>> callFoxShow(
            @Path("topicId") int topicId, @Body FoxShowSendDataBean foxshowReqBody);

    @GET("topic/{topicId}/participant")
    Observable<FoxShowBaseBean<List<FoxShowParticipantDataBean>>> getAllParticipant(@Path("topicId") int topicId);

    @GET("topic/{topicId}/participant/{deviceId}")
    Observable<FoxShowBaseBean<FoxShowParticipantDataBean>> queryInfo(@Path("topicId") int topicId, @Path("deviceId") int deviceId);

    @DELETE("topic/{topicId}/participant/{deviceId}")
    Observable<FoxShowBaseBean<Object>> deleteDeviceInTopic(@Path("topicId") int topicId, @Path("deviceId") int deviceId);
}
