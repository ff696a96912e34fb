/*
 * Lazily builds one Retrofit instance for the whole process and one API service proxy from it. The
 * Retrofit instance uses Gson conversion, RxJava2 call adapters and the HTTP client from HttpUtil.
 * getInstance and getRetrofit both use double-checked locking on the class monitor. The
 * constructor calls getRetrofit while getInstance already holds that monitor, which is reentrant,
 * so it cannot deadlock.
 */
package com.gardario.android.foxshow.foxshowcore;

import com.gardario.android.foxshow.util.HttpUtil;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class FoxShowApiClient {
    private static final String BASE_URL = "http://callcenter.example:18080/v1/";
    /**
     * Volatile, so a thread that skips the lock never sees a partly constructed instance.
     */
    private static volatile FoxShowApiClient instance;
    private volatile Retrofit retrofit;

    private FoxShowApiService apiService;

    private FoxShowApiClient() {
        apiService = getRetrofit().create(FoxShowApiService.class);
    }

    public static FoxShowApiClient getInstance() {
        if (instance == null) {
            synchronized (FoxShowApiClient.class) {
                if (instance == null) {
                    instance = new FoxShowApiClient();
                }
            }
        }
        return instance;
    }

    public FoxShowApiService getApiService() {
        return apiService;
    }

    public Retrofit getRetrofit() {
        if (retrofit == null) {
            synchronized (FoxShowApiClient.class) {
                if (retrofit == null) {
                    retrofit = new Retrofit.Builder()
                            .baseUrl(BASE_URL)
                            .addConverterFactory(GsonConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .client(HttpUtil.getHttpClient())
                            .build();
                }
            }
        }
        return retrofit;
    }
}
