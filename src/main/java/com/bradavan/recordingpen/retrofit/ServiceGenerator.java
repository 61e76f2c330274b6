/*
 * Builds the one Retrofit service the app uses for its HTTP calls and checks each response body on
 * the way back. Two static builders hold the shared settings. createService adds the body-checking
 * interceptor and a Stetho network interceptor, builds the OkHttp client and creates the service,
 * which getRequestService creates once and caches. The interceptor buffers and logs the whole body
 * and parses it with Gson into BaseResult. On the expired-token code it clears the current user,
 * closes every activity and opens the login screen on the main thread, and in every case it hands
 * the original response on.
 */
package com.bradavan.recordingpen.retrofit;

import android.content.Intent;

import com.bradavan.dtlibrary.utils.Activitystack;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.constant.Constants;
import com.bradavan.recordingpen.result.BaseResult;
import com.facebook.stetho.common.LogUtil;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class ServiceGenerator {
    /**
     * createService changes these builders in place rather than copying them, and
     * getRequestService calls it only while no service is cached.
     */
    private static Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .baseUrl(Constants.BASE_URL)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create());
    private static OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();


    private static Interceptor loggingInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            ResponseBody responseBody = response.body();
            BufferedSource source = responseBody.source();
            // Requesting Long.MAX_VALUE pulls the whole body into the source's buffer; reading a
            // clone below leaves that buffer untouched, so the converter downstream still sees the
            // full body.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            Charset charset = Charset.defaultCharset();
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                // Uses the charset named in the Content-Type header, falling back to the platform
                // default when the header is missing or names none.
                charset = contentType.charset(charset);
            }
            String bodyString = buffer.clone().readString(charset);
            LogUtil.e("bodyString" + ":" + bodyString);

            Gson gson = new Gson();
            BaseResult baseResult;
            try {
                baseResult = gson.fromJson(bodyString, BaseResult.class);
            } catch (JsonParseException e) {
                // Malformed JSON raises JsonSyntaxException, a subclass of JsonParseException, so
                // it ends up here.
                baseResult = null;
            }
            // an empty body or one that is not a JSON result (an error page) has no errcode to check
            if (baseResult == null) {
                return response;
            }
            // 400006: token is no longer valid, go back to the login screen
            Observable
                    .just(baseResult.errcode)
                    .filter(errcode -> {
                        // Any other errcode is dropped here, so the subscriber runs only for the
                        // expired-token code.
                        return errcode == 400006;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(errcode -> {
                                // intercept runs on OkHttp's thread; observeOn moves the toast and
                                // activity start to the Android main thread, so they may run after
                                // the response has already been returned.
                                ToastUtils.showToast(R.string.invaild_token);
                                MyApplication.getInstance().setCurrentUser(null);
                                Activitystack.finishAll();
                                Intent intent = new Intent();
                                intent.setClassName("com.bradavan.recordingpen", "com.bradavan.recordingpen.activitys.LoginActivity");
                                // NEW_TASK is needed to start an activity from the application
                                // context, and CLEAR_TASK makes the login screen the only activity
                                // in that task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                MyApplication.getInstance().startActivity(intent);
                            },
                            throwable -> {
                                System.out.println("" + throwable.toString());
                            });
            return response;
        }
    };

    private static <T> T createService(Class<T> serviceClass) {

        // The body-checking interceptor is an application interceptor, so it sees each final
        // response once, while Stetho is added as a network interceptor.
        retrofitBuilder.client(okHttpClientBuilder
                .addInterceptor(loggingInterceptor)
                .addNetworkInterceptor(new StethoInterceptor())
                .build());
        Retrofit retrofit = retrofitBuilder.build();
        return retrofit.create(serviceClass);
    }

    /**
     * 用来缓存的Service,所有同类型的请求均用同一个Service
     */
    private static AccessRequestService requestService;

    public static AccessRequestService getRequestService() {
        // The lock is taken only while requestService is still null, and the second check inside
        // it keeps two racing threads from both creating a service.
        if (requestService == null) {
            synchronized (ServiceGenerator.class) {
                if (requestService == null) {
                    requestService = createService(AccessRequestService.class);
                }
            }
        }
        return requestService;
    }
}
