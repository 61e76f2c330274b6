/*
 * Handles the password-reset and captcha requests for the forgot-password flow. Each method builds
 * its parameters with ParamsHelper, calls the service on an io thread, and hands the result to the
 * callback on the main thread. errcode 0 leads to onSuccess, any other errcode to onFail with
 * errmsg, and errors to onError. Subscriptions are kept until onDestroy releases them.
 */
package com.bradavan.dtlibrary.contract.user.interactor;

import com.bradavan.dtlibrary.contract.BaseInteractorImpl;
import com.bradavan.dtlibrary.interfaces.RequestCallBack;
import com.bradavan.dtlibrary.interfaces.user.CaptchaInteractor;
import com.bradavan.dtlibrary.interfaces.user.ForgetPwdInteractor;
import com.bradavan.dtlibrary.result.BaseResult;
import com.bradavan.dtlibrary.retrofit.ParamsHelper;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Introduction: 忘记密码交互处理类
 */
public class ForgetInteractorImpl extends BaseInteractorImpl implements ForgetPwdInteractor, CaptchaInteractor {



    @Override
    public void onDestroy() {
        // Drops both reset and captcha subscriptions so that no callback fires after the screen is
        // gone.
        unSubscription();
    }

    @Override
    public void forget(String username, String password, String vcode, final RequestCallBack listener) {

        // Username, new password and verification code are packed into a single reset request.
        Observable<BaseResult> observable = mAccessRequestService.resetPwd(
                ParamsHelper.buildResetPasswordParams(username, password, vcode));

        // observeOn comes before subscribeOn here, but in RxJava subscribeOn still moves the
        // request to an io thread wherever it sits. The subscriber still runs on the main thread.
        Subscription subscription = observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        forgetResult -> {
                            if (forgetResult.errcode == 0) {
                                listener.onSuccess(forgetResult);
                            } else {
                                listener.onFail(forgetResult.errmsg);
                            }
                        },
                        throwable -> listener.onError(throwable)
                );
        // Kept so that unSubscription in onDestroy can cancel a reset that is still in flight.
        addSubscription(subscription);
    }



    /**
     * 获取验证码
     * @param username
     * @param type
     * @param callBack
     */
    @Override
    public void captcha(String username, String type, final RequestCallBack callBack) {
        Observable<BaseResult> captchaObservable = mAccessRequestService.captcha(
                ParamsHelper.buildCaptchaParams(username, type)
        );
        // Same threading as forget: the request runs on io and the result is handled on the main
        // thread.
        Subscription subscription = captchaObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<BaseResult>() {
                    @Override
                    public void call(BaseResult captchaResult) {
                        // Success depends on errcode alone. For example, errcode 1 sends errmsg to
                        // onFail, even though the request itself worked.
                        if (captchaResult.errcode == 0) {
                            callBack.onSuccess(captchaResult);
                        } else {
                            callBack.onFail(captchaResult.errmsg);
                        }
                    }
                }, throwable -> callBack.onError(throwable));
        addSubscription(subscription);
    }
}
