/*
 * Retrofit declarations for the five user endpoints. Each posts the given map as form-encoded
 * fields to a path relative to the base URL. Each returns an Observable that runs the request when
 * it is subscribed. Login and register parse a LoginResult, and the other three parse only errcode
 * and errmsg.
 */
package com.bradavan.dtlibrary.retrofit;

import com.bradavan.dtlibrary.result.BaseResult;
import com.bradavan.dtlibrary.result.LoginResult;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * Introduction: 用户接口, 与应用的 user/* 接口同一服务器; 参数由 ParamsHelper 生成
 */
public interface AccessRequestService {

    @FormUrlEncoded
    @POST("user/login")
    Observable<LoginResult> login(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("user/register")
    Observable<LoginResult> register(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("user/send_vcode")
    Observable<BaseResult> captcha(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("user/reset_password")
    Observable<BaseResult> resetPwd(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("user/change_password")
    Observable<BaseResult> changePwd(@FieldMap Map<String, String> map);
}
