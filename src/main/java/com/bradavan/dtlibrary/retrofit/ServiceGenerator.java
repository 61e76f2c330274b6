package com.bradavan.dtlibrary.retrofit;

import com.bradavan.dtlibrary.DtLibrary;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

/**
 * Introduction: 生成 AccessRequestService
 */
public class ServiceGenerator {
    /**
     * One client is shared by every service, so connections are pooled across interactors.
     */
    private static OkHttpClient mClient;

    /**
     * The server address is a setting: system property recordingpen.base.url, else
     * DtLibrary.getBaseUrl(). It is read each time, so a service made later follows a changed setting.
     */
    private static String getBaseUrl() {
        return System.getProperty("recordingpen.base.url", DtLibrary.getBaseUrl());
    }

    /**
     * DtLibrary.loggingInterceptor is read only when the client is first built; later changes are
     * ignored.
     */
    private static synchronized OkHttpClient getClient() {
        if (mClient == null) {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            if (DtLibrary.loggingInterceptor != null) {
                clientBuilder.addInterceptor(DtLibrary.loggingInterceptor);
            }
            mClient = clientBuilder.build();
        }
        return mClient;
    }

    /**
     * Builds a new Retrofit on each call. Retrofit requires the base URL to end with "/", and
     * paths like "user/login" resolve under it.
     */
    public static AccessRequestService getRequestService() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(getClient())
                // synchronous: the interactors choose the threads
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
        return retrofit.create(AccessRequestService.class);
    }
}
