/*
 * Holds library-wide static settings: the application context and an OkHttp interceptor set by
 * init, and the app identity and base URL set by setAppInfo. Other classes read these statics, so
 * both calls must run before any request is built.
 */
package com.bradavan.dtlibrary;

import android.content.Context;

import okhttp3.Interceptor;

/**
 * Introduction: 提供全局context
 */
public class DtLibrary {
    public static Context context;
    public static Interceptor loggingInterceptor;
    //应用信息　设置
    public static String mAppId = "";
    public static String mAppKey = "";
    public static String mAppSign = "";
    private static String mUrl = "http://203.0.113.10:8083/index.php/";

    public static void init(Context ctx, Interceptor interceptor) {
        // The application context is kept rather than ctx itself, so a static field does not pin
        // an Activity in memory.
        context = ctx.getApplicationContext();
        loggingInterceptor = interceptor;
    }

    public static void setAppInfo(String appId, String appKey, String appSign,String url) {
        mAppId = appId;
        mAppKey = appKey;
        mAppSign = appSign;
        // This replaces the built-in default, so whatever getBaseUrl returns afterwards is this
        // value.
        mUrl = url;
    }


    public static String getBaseUrl() {
        return mUrl;
    }
}
