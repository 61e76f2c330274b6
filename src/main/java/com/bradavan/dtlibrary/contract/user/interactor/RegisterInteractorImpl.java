/*
 * Handles sign-up and its captcha request. Each call builds parameters with ParamsHelper, runs the
 * request on an io thread, and reports on the main thread. errcode 0 goes to onSuccess, other
 * errcodes go to onFail with errmsg, and exceptions go to onError. Unlike login, a successful
 * registration is passed on without caching any user data. Subscriptions live until onDestroy.
 */
package com.bradavan.dtlibrary.contract.user.interactor;

import com.bradavan.dtlibrary.contract.BaseInteractorImpl;
import com.bradavan.dtlibrary.interfaces.RequestCallBack;
import com.bradavan.dtlibrary.interfaces.user.CaptchaInteractor;
import com.bradavan.dtlibrary.interfaces.user.RegisterInteractor;
import com.bradavan.dtlibrary.result.BaseResult;
import com.bradavan.dtlibrary.result.LoginResult;
import com.bradavan.dtlibrary.retrofit.ParamsHelper;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Introduction: 注册交互处理类
 */
public class RegisterInteractorImpl extends BaseInteractorImpl implements RegisterInteractor ,CaptchaInteractor{


    @Override
    public void register(String username, String password, String vcode, final RequestCallBack callBack) {
        // The register response uses the LoginResult type, but nothing from it is stored here. The
        // caller gets it through onSuccess.
        Observable<LoginResult> registerObservable = mAccessRequestService.register(ParamsHelper.buildRegisterParams(username, password, vcode));
        addSubscription(
                registerObservable

                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io()).subscribe(registerResult -> {
                            // For example, a response with errcode 0 is passed whole to onSuccess,
                            // while errcode 1 passes only errmsg to onFail.
                            if (registerResult.errcode == 0) {
                                callBack.onSuccess(registerResult);
                            } else {
                                callBack.onFail(registerResult.errmsg);
                            }
                        }, throwable -> {
                            callBack.onError(throwable);
                        })
        );
    }


    @Override
    public void onDestroy() {
        // Cancels any register or captcha request still pending, so that callBack is not called
        // after teardown.
        unSubscription();
    }


    @Override
    public void captcha(String username, String type, final RequestCallBack callBack) {
        Observable<BaseResult> captchaObservable = mAccessRequestService.captcha(
                ParamsHelper.buildCaptchaParams(username, type)
        );
        // The captcha request uses the same threading and the same errcode rule as register.
        addSubscription(
                captchaObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(captchaResult -> {
                            if (captchaResult.errcode == 0) {
                                callBack.onSuccess(captchaResult);
                            } else {
                                callBack.onFail(captchaResult.errmsg);
                            }
                        }, throwable -> {
                            callBack.onError(throwable);
                        })
        );

    }
}
